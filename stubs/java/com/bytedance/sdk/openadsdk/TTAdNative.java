/*
 * Stand-in for the ad SDK's loader. Every load answers on the main looper; it fails with a code
 * and a message when the SDK was not started or the slot has no code id.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdNative {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
        mainHandler.post(() -> {
            CSJAdError error = checkLoad(adSlot);
            if (error != null) {
                listener.onSplashLoadFail(error);
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        mainHandler.post(() -> {
            CSJAdError error = checkLoad(adSlot);
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        mainHandler.post(() -> {
            CSJAdError error = checkLoad(adSlot);
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
                return;
            }
            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
        });
    }

    private static CSJAdError checkLoad(AdSlot adSlot) {
        if (!TTAdSdk.isStarted()) {
            return new CSJAdError(4000, "sdk not started");
        }
        if (adSlot == null || adSlot.getCodeId() == null || adSlot.getCodeId().trim().isEmpty()) {
            return new CSJAdError(40004, "code id is empty");
        }
        return null;
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
    }
}
