/*
 * Stand-in for the ad SDK's loader. Every load answers on the main looper; it fails with a code
 * and a message when the SDK was not started or the slot has no code id.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class TTAdNative {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
        answer(adSlot, listener::onSplashLoadFail, () -> {
            CSJSplashAd ad = new CSJSplashAd(context);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        answer(adSlot, error -> listener.onError(error.getCode(), error.getMsg()), () -> {
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        answer(adSlot, error -> listener.onError(error.getCode(), error.getMsg()),
                () -> listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd()));
    }

    /**
     * Answers a load on the main looper: a failure when the SDK was not started or the slot has
     * no code id.
     */
    private void answer(AdSlot adSlot, Consumer<CSJAdError> onFail, Runnable onLoad) {
        mainHandler.post(() -> {
            if (!TTAdSdk.isStarted()) {
                onFail.accept(new CSJAdError(4000, "sdk not started"));
            } else if (adSlot == null || adSlot.getCodeId() == null || adSlot.getCodeId().trim().isEmpty()) {
                onFail.accept(new CSJAdError(40004, "code id is empty"));
            } else {
                onLoad.run();
            }
        });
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
