/*
 * Part of the ad SDK stand-in: the splash ad's mediation handle, which releases the ad.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationSplashManager {
    void destroy();
}
