/*
 * Stand-in for the ad SDK's entry point, not the real SDK (an ad service is not rebuilt):
 * start succeeds after init with a non-blank app id, else fails; ads load only once started.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static TTAdConfig config;
    private static boolean started;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        started = false;
    }

    public static void start(Callback callback) {
        if (config == null) {
            callback.fail(4000, "sdk not initialized");
        } else if (config.getAppId() == null || config.getAppId().trim().isEmpty()) {
            callback.fail(4001, "app id is empty");
        } else {
            started = true;
            callback.success();
        }
    }

    static boolean isStarted() {
        return started;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }
}
