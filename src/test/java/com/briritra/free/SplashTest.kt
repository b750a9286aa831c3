/*
 * Starts SplashActivity against a MockWebServer and follows where it goes next. startSplash waits
 * up to ten seconds until the splash finishes or shows its retry button. It then returns the
 * splash with the next started activity, which is null when none was started.
 */
package com.briritra.free

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.briritra.free.TestData.app
import com.briritra.free.mainApp.HomeActivity
import com.briritra.free.mainApp.SplashActivity
import com.briritra.free.mainApp.api.ApiRepository
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun startSplash(): Pair<SplashActivity, Intent?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestData.idleUntil { splash.isFinishing || splash.findViewById<View>(R.id.retryBtn).visibility == View.VISIBLE }
        return splash to shadowOf(app).nextStartedActivity
    }

    @Test
    fun splashCountsTheStartLoadsAndOpensHome() {
        TestData.serve(server)
        val (_, next) = startSplash()
        assertEquals(HomeActivity::class.java.name, next!!.component!!.className)
        // getBooleanExtra defaults to true here, so false means the splash put "connected" = false
        // explicitly.
        assertFalse(next.getBooleanExtra("connected", true))
        assertEquals(1, ApiRepository.getInstance(app).getFirstRunStep())
    }

    @Test
    fun failureWithNothingStoredShowsRetryThenStoredDataIsUsed() {
        TestData.serve(server)
        // Serving first writes the base URL; shutting the server down then makes the load fail
        // with nothing stored yet.
        server.shutdown()
        val (splash, next) = startSplash()
        assertNull(next)
        assertEquals(app.getString(R.string.load_failed), splash.findViewById<TextView>(R.id.splashText).text)

        val upAgain = MockWebServer()
        // The new server has its own port, and serve writes that URL as the base, so the retry
        // reaches it.
        TestData.serve(upAgain)
        splash.findViewById<View>(R.id.retryBtn).performClick()
        TestData.idleUntil { splash.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // With this server down too, a new splash is still expected to open home from the data the
        // retry stored.
        upAgain.shutdown()
        assertEquals(HomeActivity::class.java.name, startSplash().second!!.component!!.className)
    }
}
