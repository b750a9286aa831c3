/*
 * Checks AdManager when no ad fills under Robolectric: the banner asked to hide on failure is
 * gone, and neither an interstitial nor a rewarded ad is kept.
 */
package com.briritra.free

import android.view.View
import ads.AdManager
import com.briritra.free.TestData.app
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Test
    fun withNoFillNoAdIsKeptAndAHidingBannerHides() {
        val ads = AdManager.getInstance(app)
        val banner = AdView(app)
        ads.loadBanner(0, banner, true)
        ads.loadInterstitial(1)
        ads.loadRewarded(3)
        // Lets the load callbacks run before the asserts.
        TestData.idleFor(10)
        assertEquals(View.GONE, banner.visibility)
        assertNull(ads.getInterstitial())
        assertNull(ads.getRewardedAd())
    }
}
