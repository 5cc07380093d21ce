/*
 * Lists the stored favourites through ImageAdapter and opens ViewActivity with the tapped item's
 * image and catalog, sometimes after an interstitial ad. onViewCreated creates the helper, shows
 * the first list in a vertical linear layout and starts loading one ad. onResume runs after it,
 * reloads the list and rebuilds the adapter in a two-column staggered grid. Taps count up the
 * shared Constants.adsCount, and when it reaches adsShow the loaded ad is shown before the viewer
 * opens. This fragment loads an ad only in onViewCreated, so once an ad has been shown, later taps
 * at the threshold open the item directly.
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
import androidx.recyclerview.widget.LinearLayoutManager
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

class FavoriteFragment: Fragment() , ImageAdapter.RecyAdapterListener {

    /**
     * Replaced by a fresh favList result on each view creation and resume, and handed to a new
     * adapter each time.
     */
    var arrList= ArrayList<DBModel>()
    /**
     * Created in onViewCreated; onResume dereferences it with !!, relying on that call having run
     * first.
     */
    var mHelper: DBHelper? = null
    var imageAdapter: ImageAdapter? = null
    var logName="itemclick"

    /**
     * Null until the load callback delivers an ad, and set back to null when loading fails or once
     * the ad has been shown.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var TAG = "MainActivity"
    /**
     * Assigned in onCreateView and used by both onViewCreated and onResume to find the list and
     * info views.
     */
    private lateinit var rootView: View


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // With a null root, the fragment_list root's layout_ attributes are not applied to the
        // inflated view.
        rootView = inflater.inflate(R.layout.fragment_list, null)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mHelper = DBHelper(requireContext())
        arrList = mHelper!!.favList()
        imageAdapter = ImageAdapter(requireContext(), arrList, this)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext(),
            LinearLayoutManager.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = imageAdapter

        // The info text is shown with the "not found" message only when the favourites list is
        // empty; otherwise it is hidden.
        if (arrList.size > 0) {
            requireView().findViewById<TextView>(R.id.info).visibility = View.GONE;
        } else {
            requireView().findViewById<TextView>( R.id.info).setText(getString(R.string.not_found_fav))
            requireView().findViewById<TextView>( R.id.info).visibility = View.VISIBLE;
        }

        MobileAds.initialize(requireContext()) { }

        val adRequest: AdRequest = AdRequest.Builder().build()
        getContext()?.let {
            // The load is asynchronous, so a tap that reaches the threshold before onAdLoaded runs
            // finds mInterstitialAd null and opens the item directly.
            InterstitialAd.load(it, getString(R.string.admob_interstitial), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.getMessage())
                    mInterstitialAd = null
                }
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            })
        }


    }

    /**
     * Reloading here lets favourites added or removed elsewhere, such as in ViewActivity, appear
     * when the user returns. The grid set here replaces the linear layout from onViewCreated.
     */
    override fun onResume() {
        arrList = mHelper!!.favList()
        imageAdapter = ImageAdapter(requireContext(), arrList, this)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = imageAdapter
        if (arrList.size > 0) {
            requireView().findViewById<TextView>(R.id.info).visibility = View.GONE;
        } else {
            requireView().findViewById<TextView>( R.id.info).setText(getString(R.string.not_found_fav))
            requireView().findViewById<TextView>( R.id.info).visibility = View.VISIBLE;
        }
        super.onResume()
    }

    /**
     * data is dereferenced with !! when a viewer is opened, so a null item would throw there. Only
     * the final log line handles null.
     */
    override fun onItemSelected(data: DBModel?) {

        // adsCount counts taps shared across the app. For example, if adsShow were 3 and the count
        // were 1, two taps would open the viewer directly and the third would try to show the ad.
        if(Constants.adsCount==Constants.adsShow){
            // When an ad is shown, the viewer opens only from the dismissed or failed-to-show
            // callback, so the user sees the ad before the item.
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(requireActivity())
                // Resetting to 1 makes the next adsShow - 1 taps open the viewer directly.
                Constants.adsCount =1
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {

                        val intent = Intent(requireContext(), ViewActivity::class.java)
                        intent.putExtra("image", data!!.image)
                        intent.putExtra("catalog", data.catalog)
                        startActivity(intent)

                        Log.d(TAG, "Ad was dismissed.")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        val intent = Intent(requireContext(), ViewActivity::class.java)
                        intent.putExtra("image", data!!.image)
                        intent.putExtra("catalog", data.catalog)
                        startActivity(intent)
                        Log.d(TAG, "Ad failed to show.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        Log.d(TAG, "Ad showed fullscreen content.")
                        // Dropping the reference after the ad is shown keeps the same ad from
                        // being shown again.
                        mInterstitialAd = null
                    }
                }
            } else {
                // The count is reset even though no ad was shown, so the threshold starts again
                // from 1, and the item opens at once.
                Constants.adsCount =1
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
                val intent = Intent(requireContext(), ViewActivity::class.java)
                intent.putExtra("image", data!!.image)
                intent.putExtra("catalog", data.catalog)
                startActivity(intent)
            }
        }else{
            // Below the threshold each tap raises the count by one and opens the item at once.
            Constants.adsCount = Constants.adsCount  +1
            val intent = Intent(requireContext(), ViewActivity::class.java)
            intent.putExtra("image", data!!.image)
            intent.putExtra("catalog", data.catalog)
            startActivity(intent)
        }

         // The safe call lets the log line run even for a null item.
         Log.d(logName, "item click :"+data?.image);

    }
}
