/*
 * Stand-in for the ad SDK's full-screen (interstitial) ad: a dialog with a close control.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.TextView;

public final class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * This stub shows a static dialog with no video, where the SDK plays a served full-screen
     * video.
     */
    public void showFullScreenVideoAd(Activity activity) {
        TextView control = StubAdViews.text(activity, "关闭", 14f, Color.argb(120, 0, 0, 0));
        Dialog dialog = StubAdViews.dialog(activity, StubAdViews.panel(activity, Color.rgb(0x00, 0x79, 0x6B),
                StubAdViews.text(activity, "插屏广告", 28f, Color.TRANSPARENT), control));
        control.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onAdClose();
        });
        dialog.show();
        listener.onAdShow();
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdClose();
    }
}
