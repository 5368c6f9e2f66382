/*
 * Stand-in for the ad SDK's splash ad: a full-size plain view with a close control. It reports
 * show when the view is attached, click on a tap and close (type 1) on the close control, until
 * its mediation manager destroys it.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager;

/**
 * Unlike the real SDK's splash ad, which shows a served creative and can also end on its own
 * countdown, this stub shows a fixed coloured panel and closes only when its close control is
 * tapped.
 */
public final class CSJSplashAd {
    private final FrameLayout splashView;
    private SplashAdListener listener;

    CSJSplashAd(Context context) {
        TextView close = StubAdViews.text(context, "关闭", 14f, Color.argb(120, 0, 0, 0));
        splashView = StubAdViews.panel(context, Color.rgb(0x3F, 0x51, 0xB5),
                StubAdViews.text(context, "开屏广告", 28f, Color.TRANSPARENT), close);
        splashView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSplashAdClick(this);
            }
        });
        close.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSplashAdClose(this, 1);
            }
        });
        splashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) {
                    listener.onSplashAdShow(CSJSplashAd.this);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public View getSplashView() {
        return splashView;
    }

    public MediationSplashManager getMediationManager() {
        return () -> {
            listener = null;
            if (splashView.getParent() instanceof ViewGroup) {
                ((ViewGroup) splashView.getParent()).removeView(splashView);
            }
        };
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
