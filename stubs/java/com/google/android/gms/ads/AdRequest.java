// Stand-in for Google Mobile Ads' AdRequest and its Builder. It carries nothing, since the
// stand-in InterstitialAd requests no ad.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Drops the extras; Google Mobile Ads keeps them.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
