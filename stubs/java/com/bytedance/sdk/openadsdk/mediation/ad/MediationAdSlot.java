/*
 * Stand-in for the ad SDK's mediation slot options; the stand-in has no mediation to pass them to.
 */
package com.bytedance.sdk.openadsdk.mediation.ad;

public final class MediationAdSlot {
    private MediationAdSlot() {
    }

    public static final class Builder {
        public Builder setMuted(boolean muted) {
            return this;
        }

        public Builder setExtraObject(String key, Object value) {
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot();
        }
    }
}
