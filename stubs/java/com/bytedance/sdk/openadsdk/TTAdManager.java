/*
 * Stand-in for the ad SDK's manager: hands out loaders and takes the permission request.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public final class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    /**
     * The stand-in needs no runtime permission, so it only notes the request.
     */
    public void requestPermissionIfNecessary(Context context) {
        Log.i("TTAdSdk", "requestPermissionIfNecessary, context=" + context.getClass().getSimpleName());
    }
}
