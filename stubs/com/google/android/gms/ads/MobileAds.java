// Stand-in for Google Mobile Ads (not served by the registries): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    private MobileAds() {}

    /** Reports back on the main thread after this returns, as the SDK does. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Context is ignored and nothing is initialised.
        FullScreenAd.post(listener::onInitializationComplete);
    }
}
