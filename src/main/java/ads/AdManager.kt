/*
 * Keeps one process-wide loader of Google Mobile Ads and holds the application context, so no
 * activity is kept alive. Each load looks up its ad unit by index in R.array.ad_units.
 * Interstitial and rewarded ads are stored once loaded and handed out by the getters. The dismiss
 * callback set on each ad clears its slot and then tells the current AdCallback, so the next load
 * is no longer skipped. Banners load straight into the given AdView, and native ads go through the
 * caller's AdLoader; neither is kept.
 */
package ads

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import com.briritra.free.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Loads the app's ads. The index picks the ad unit from R.array.ad_units. A loaded interstitial
 * or rewarded ad is kept until it is shown and dismissed, which tells [adCallback].
 */
class AdManager private constructor(private val context: Context) {
    /**
     * Read when an ad is dismissed, not when it is shown, so the last callback set before
     * dismissal is the one told.
     */
    private var adCallback: AdCallback? = null
    private var interstitial: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null

    /**
     * An index past the end of the array throws ArrayIndexOutOfBoundsException.
     */
    private fun unitId(index: Int): String = context.resources.getStringArray(R.array.ad_units)[index]

    /** hideOnFail: the banner is hidden when no ad comes. */
    @JvmOverloads
    fun loadBanner(index: Int, adView: AdView, hideOnFail: Boolean = false) {
        adView.setAdUnitId(unitId(index))
        // Set before loadAd so the failure of this load reaches it; a successful load leaves the
        // visibility as it is.
        adView.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                Log.d("mtestad", "banner failed to load $error")
                if (hideOnFail) adView.visibility = View.GONE
            }
        })
        adView.loadAd(AdRequest.Builder().build())
    }

    /** replace: load even when an interstitial is already kept. */
    @JvmOverloads
    fun loadInterstitial(index: Int, replace: Boolean = false) {
        // Two calls made before either load finishes both start a load, and whichever ad arrives
        // last is kept.
        if (interstitial != null && !replace) return
        InterstitialAd.load(context, unitId(index), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The callback is attached before the ad is stored, so every kept ad clears
                    // its own slot on dismissal.
                    ad.setFullScreenContentCallback(dismissCallback { interstitial = null })
                    interstitial = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.d("mtestad", "interstitial failed to load $error")
                }
            })
    }

    /** replace: load even when a rewarded ad is already kept. */
    @JvmOverloads
    fun loadRewarded(index: Int, replace: Boolean = false) {
        if (rewardedAd != null && !replace) return
        RewardedAd.load(context, unitId(index), AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    ad.setFullScreenContentCallback(dismissCallback { rewardedAd = null })
                    rewardedAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.d("mtestad", "rewarded failed to load $error")
                }
            })
    }

    /**
     * Returns only the builder; the caller adds its native ad handler, then builds and loads it.
     */
    fun createNativeLoader(index: Int): AdLoader.Builder = AdLoader.Builder(context, unitId(index))

    /** Fills the views of R.layout.native_big with the ad's assets. */
    fun populateNativeAd(ad: NativeAd, adView: NativeAdView) {
        val headline = adView.findViewById<TextView>(R.id.ad_headline)
        val body = adView.findViewById<TextView>(R.id.ad_body)
        val action = adView.findViewById<TextView>(R.id.ad_call_to_action)
        headline.text = ad.headline
        body.text = ad.body
        action.text = ad.callToAction
        adView.setHeadlineView(headline)
        adView.setBodyView(body)
        adView.setCallToActionView(action)
        // The asset views are registered before setNativeAd, the order the SDK expects in order to
        // track them.
        adView.setNativeAd(ad)
    }

    fun setAdCallback(callback: AdCallback?) {
        adCallback = callback
    }

    fun getInterstitial(): InterstitialAd? = interstitial

    fun getRewardedAd(): RewardedAd? = rewardedAd

    private fun dismissCallback(clear: () -> Unit) = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // The slot is cleared before the callback runs, so a callback that loads again is not
            // skipped by the kept-ad check; onDone and then onComplete are called on every
            // dismissal.
            clear()
            adCallback?.onDone()
            adCallback?.onComplete()
        }
    }

    companion object {
        private var instance: AdManager? = null

        /**
         * The first caller's context decides, and contexts passed later are ignored.
         */
        fun getInstance(context: Context): AdManager =
            instance ?: AdManager(context.applicationContext).also { instance = it }
    }
}
