/*
 * Keeps at most one app-open ad for the whole process. onCreate starts the ads SDK and the first
 * load, and showAdIfAvailable displays the cached ad. Dismissal, or a failed show, clears the ad,
 * reports completion and starts the next load. Two flags guard the cycle: isLoadingAd blocks a
 * second request while one is in flight, and isShowingAd blocks a second show while one is on
 * screen.
 */
package com.brinotra.chinesenewyearcard

import android.app.Activity
import android.app.Application
import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Loads an app-open ad when the process starts, and shows it once the splash asks for it.
 */
class MyApplication : Application() {

    private val LOG_TAG = "MyApplication"
    /**
     * Null until a load succeeds, and null again after dismissal or a failed show; while it holds
     * an ad, no new load starts.
     */
    private var appOpenAd: AppOpenAd? = null
    private var isLoadingAd = false
    private var isShowingAd = false

    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this) {}
        loadAd()
    }

    private fun loadAd() {
        // Keeps the invariant of at most one request in flight and one ad cached.
        if (isLoadingAd || appOpenAd != null) return
        isLoadingAd = true
        AppOpenAd.load(this, getString(R.string.admob_app_open), AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isLoadingAd = false
                }

                // On failure only the flag clears and nothing retries here; the next attempt comes
                // from showAdIfAvailable or from a later dismissal.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(LOG_TAG, loadAdError.message)
                    isLoadingAd = false
                }
            })
    }

    /**
     * Shows the loaded ad and calls onShowAdComplete when it closes or fails to show. With no ad
     * ready it calls onShowAdComplete at once and starts loading the next one.
     */
    fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener) {
        // A call made while an ad is on screen returns without ever calling its listener.
        if (isShowingAd) return
        val ad = appOpenAd
        if (ad == null) {
            onShowAdCompleteListener.onShowAdComplete()
            loadAd()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                isShowingAd = false
                onShowAdCompleteListener.onShowAdComplete()
                loadAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(LOG_TAG, adError.message)
                // Reuses the dismiss path, so a failed show also clears the ad, resets
                // isShowingAd, reports completion and loads again.
                onAdDismissedFullScreenContent()
            }
        }
        // Set before show, so a call arriving before the callback clears it is turned away by the
        // first check.
        isShowingAd = true
        ad.show(activity)
    }
}
