package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's AdRequest. Test devices matter only to the ad network, which
 * this build has none of.
 */
public class AdRequest {

    public static class Builder {
        /**
         * Ignores the id, unlike the SDK's builder, which records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
