/*
 * Stand-in for the ad SDK's reward video: a dialog that counts the video down. Watched to the
 * end it grants the reward and its control turns to close; the control skips it before then.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public final class TTRewardVideoAd {
    /**
     * The countdown here always runs five seconds, where the SDK plays a served video of its own
     * length.
     */
    static final int VIDEO_SECONDS = 5;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        TextView caption = StubAdViews.text(activity, "", 22f, Color.TRANSPARENT);
        TextView control = StubAdViews.text(activity, "跳过", 14f, Color.argb(120, 0, 0, 0));
        Dialog dialog = StubAdViews.dialog(activity,
                StubAdViews.panel(activity, Color.rgb(0x26, 0x32, 0x38), caption, control));
        boolean[] completed = {false};
        Runnable tick = new Runnable() {
            private int remaining = VIDEO_SECONDS;

            @Override
            public void run() {
                if (remaining > 0) {
                    caption.setText("激励视频 " + remaining + " 秒");
                    remaining--;
                    handler.postDelayed(this, 1000);
                    return;
                }
                completed[0] = true;
                caption.setText("奖励已发放");
                control.setText("关闭");
                listener.onRewardVerify();
            }
        };
        control.setOnClickListener(v -> {
            handler.removeCallbacks(tick);
            if (!completed[0]) {
                listener.onSkippedVideo();
            }
            dialog.dismiss();
            listener.onAdClose();
        });
        dialog.show();
        listener.onAdShow();
        tick.run();
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onSkippedVideo();

        void onRewardVerify();

        void onAdClose();
    }
}
