/*
 * Part of the ad SDK stand-in: the plain panel that each stand-in ad shows, a solid colour with a
 * caption in the middle and one control at the top end.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

final class StubAdViews {
    private StubAdViews() {
    }

    static FrameLayout panel(Context context, int color, TextView caption, TextView control) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundColor(color);
        panel.addView(caption, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        int margin = (int) (16 * context.getResources().getDisplayMetrics().density);
        controlParams.setMargins(margin, margin, margin, margin);
        panel.addView(control, controlParams);
        return panel;
    }

    static TextView text(Context context, String text, float sizeSp, int backgroundColor) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(backgroundColor);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        return view;
    }

    /** A full-screen dialog that only its own control closes. */
    static Dialog dialog(Activity activity, FrameLayout panel) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }
}
