/*
 * Stand-in for the ad SDK's AdSlot: which code id to load, and at what size.
 */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public final class AdSlot {
    private final String codeId;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
    }

    public String getCodeId() {
        return codeId;
    }

    public static final class Builder {
        private String codeId;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        /**
         * This stub drops the size, unlike the SDK's AdSlot, which keeps it.
         */
        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
