/*
 * Shows every row of the main image table in a two-column staggered grid and opens ViewActivity
 * with the tapped item's image and catalog. When the view is created, it reads the list through
 * DBHelper and shows the info text instead of the grid if the list is empty. It also starts
 * loading one interstitial ad into mInterstitialAd. Taps arrive in onItemSelected, which checks
 * the shared counters in Constants to decide whether the ad comes first. When the ad is shown, the
 * detail screen opens only after it is dismissed or fails to show, and a new ad is loaded on
 * dismissal.
 */
package com.brinotra.chinesenewyearcard.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.brinotra.chinesenewyearcard.R
import com.brinotra.chinesenewyearcard.ViewActivity
import com.brinotra.chinesenewyearcard.adapter.ImageAdapter
import com.brinotra.chinesenewyearcard.model.DBModel
import com.brinotra.chinesenewyearcard.utils.Constants
import com.brinotra.chinesenewyearcard.utils.DBHelper

/**
 * Passes itself to ImageAdapter as the listener, so grid taps arrive in onItemSelected.
 */
class LatestFragment : Fragment(),  ImageAdapter.RecyAdapterListener {
    private lateinit var rootView: View
    /**
     * Created in onViewCreated and only used there to read the main list.
     */
    var mHelper: DBHelper? = null
    var arrList = ArrayList<DBModel>()
    var logName = "itemclick"
    /**
     * Null until a load succeeds, and set back to null when a load fails or once the ad has shown,
     * so a null value means no ad is ready.
     */
    var mInterstitialAd: InterstitialAd? = null
    var TAG = "MainActivity"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_list, null)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mHelper = DBHelper(requireContext())
        // Replaces the empty initial list with all main-table rows; the grid is only set up when
        // at least one row exists.
        arrList = mHelper!!.mainList()
        if (arrList.size > 0) {
            val adapter = ImageAdapter(requireContext(), arrList, this)
            rootView.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
            rootView.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
            // Two columns with vertical scrolling; the staggered layout packs cells of different
            // heights into the columns.
            rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            requireView().findViewById<TextView>(R.id.info).visibility = View.GONE
        } else {
            // With no rows the RecyclerView gets no adapter, and the info text shows the not-found
            // message instead.
            requireView().findViewById<TextView>(R.id.info).setText(R.string.not_found_data)
            requireView().findViewById<TextView>(R.id.info).visibility = View.VISIBLE
        }

        // The ad load below starts right away, without waiting for this empty completion callback.
        MobileAds.initialize(requireContext()) {}
        val adRequest = AdRequest.Builder().build()
        // Loads asynchronously; until a callback runs, mInterstitialAd may still be null, and taps
        // then open the detail screen without an ad.
        InterstitialAd.load(
            requireContext(),
            getString(R.string.admob_interstitial),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {

                    Log.d(TAG, adError.message)
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            })
    }

    // GRID SELECT ITEM //

    override fun onItemSelected(item: DBModel?) {
        // adsCount starts at 3 and adsShow is 4, so the first tap only raises the count to 4 and
        // the second tap reaches the ad. After that the count restarts at 1, so the ad is tried on
        // taps 2, 6, 10 and so on. The count lives in a process-wide object, so it survives
        // recreating this fragment.
        if (Constants.adsCount == Constants.adsShow) {
            // The counter is reset to 1 in both branches, so after a due tap the next ad attempt
            // is again several taps away, whether or not an ad was shown.
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(requireActivity())
                Constants.adsCount = 1
                // The detail screen is opened from these callbacks rather than right away, so it
                // only appears after the ad closes or fails to show.
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Loads the next ad as soon as this one is dismissed, so it can be ready
                        // by the next due tap.
                        val adRequest = AdRequest.Builder().build()
                        InterstitialAd.load(
                            requireContext(),
                            getString(R.string.admob_interstitial),
                            adRequest,
                            object : InterstitialAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {

                                    Log.d(TAG, adError.message)
                                    mInterstitialAd = null
                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    Log.d(TAG, "Ad was loaded.")
                                    mInterstitialAd = interstitialAd
                                }
                            })
                        // Passes the item's image and catalog to ViewActivity under the extras
                        // "image" and "catalog", the same keys used in the other branches.
                        val intent = Intent(requireContext(), ViewActivity::class.java)
                        intent.putExtra("image", item!!.image)
                        intent.putExtra("catalog", item.catalog)
                        startActivity(intent)
                        Log.d(TAG, "Ad was dismissed.")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        val intent = Intent(requireContext(), ViewActivity::class.java)
                        intent.putExtra("image", item!!.image)
                        intent.putExtra("catalog", item.catalog)
                        startActivity(intent)
                        Log.d(TAG, "Ad failed to show.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        Log.d(TAG, "Ad showed fullscreen content.")
                        // Cleared on show because a loaded interstitial can be shown only once;
                        // the dismissal callback loads a replacement.
                        mInterstitialAd = null
                    }
                }


            } else {
                // No ad is ready, but the counter still restarts at 1 and the tap goes straight to
                // the detail screen.
                Constants.adsCount = 1
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
                if (item != null) {
                    val intent = Intent(requireContext(), ViewActivity::class.java)
                    intent.putExtra("image", item.image)
                    intent.putExtra("catalog", item.catalog)
                    startActivity(intent)
                }
            }
        }else{
            // Not yet due: the tap is counted and the detail screen opens with no ad.
            Constants.adsCount++
            val intent = Intent(requireContext(), ViewActivity::class.java)
            intent.putExtra("image", item!!.image)
            intent.putExtra("catalog", item.catalog)
            startActivity(intent)
        }

        Log.d(logName, "item click :" + item?.image)
    }

    // END GRID SELECT ITEM //

}
