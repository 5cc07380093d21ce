// Stand-in for Google Mobile Ads (not served by the registries): only the members this app calls.
// What the interstitial and app-open stand-ins share: a load always delivers an ad, and show()
// reports the ad shown, then dismissed; every answer is posted to the main thread after the call
// returns, as the SDK does.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private FullScreenContentCallback fullScreenContentCallback;

    protected static <AdT> void deliver(AdT ad, AdLoadCallback<AdT> callback) {
        post(() -> callback.onAdLoaded(ad));
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            // With no callback set, the stub drops the show entirely and ignores the activity,
            // whereas the SDK still displays the ad.
            if (callback == null) return;
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
