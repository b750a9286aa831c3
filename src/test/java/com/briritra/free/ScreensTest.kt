/*
 * Tests the screens around HomeActivity: the server picker, the first-run language dialog and
 * tour, the drawer items and the personal ad. Before each test the default API files are loaded
 * into ApiRepository and the server is shut down. The screens therefore work from loaded data, and
 * any further request fails. Started activities are read from Robolectric's queue, and whatever a
 * test leaves unread is cleared after it.
 */
package com.briritra.free

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briritra.free.TestData.app
import com.briritra.free.mainApp.HomeActivity
import com.briritra.free.mainApp.ServersActivity
import com.briritra.free.mainApp.SplashActivity
import com.briritra.free.mainApp.api.ApiRepository
import com.google.android.material.navigation.NavigationView
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val server = MockWebServer()
    private val repository get() = ApiRepository.getInstance(app)

    @Before
    fun load() {
        TestData.load(server)
        server.shutdown()
    }

    @After
    fun tearDown() = shadowOf(app).clearNextStartedActivities()

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun dialogButtons() = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.dialogButtons)

    private fun rows(list: RecyclerView): List<View> {
        // Raw ints passed as measure specs carry mode UNSPECIFIED. layout then gives the list a
        // 1000×2000 px box, so it binds the rows that fit, and only those are returned.
        list.measure(1000, 2000)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun pickerListsVisibleCategoriesAndAPickedConfigReconnectsHome() {
        val home = home()
        // Only an ACTION_UP event at (0, 0) is sent, with no ACTION_DOWN before it. The test
        // expects this to start ServersActivity for a result.
        home.findViewById<View>(R.id.serversBtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The "connected" extra is added to the recorded intent before the picker is built from
        // it.
        val controller = Robolectric.buildActivity(ServersActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent.putExtra("connected", true)).setup()
        val picker = controller.get()
        assertEquals(1, picker.findViewById<ViewGroup>(R.id.adContainer).childCount)
        val list = picker.findViewById<RecyclerView>(R.id.serversRV)
        assertEquals(listOf("Germany", "Netherlands"), rows(list).map { it.findViewById<TextView>(R.id.categoryName).text })

        // Clicking the second row's name lists its configs, while the first row's config container
        // stays empty.
        rows(list)[1].findViewById<View>(R.id.categoryName).performClick()
        val configs = rows(list)[1].findViewById<ViewGroup>(R.id.categoryConfigs)
        assertEquals(0, rows(list)[0].findViewById<ViewGroup>(R.id.categoryConfigs).childCount)
        configs.getChildAt(0).performClick()
        assert(ShadowDialog.getLatestDialog().isShowing)
        // An ad covering the picker while connected does not shut the app down.
        controller.pause().stop()
        assertFalse(picker.isFinishing)
        // After five fake seconds the test expects the dialog gone, RESULT_OK set and "NL-1"
        // stored as the selected config.
        TestData.idleFor(5000)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("NL-1", repository.getSelectedConfig()!!.name)

        // The picker's result is handed back to home by hand; an empty Intent is used when nothing
        // is queued.
        shadowOf(home).receiveResult(shadowOf(home).peekNextStartedActivity() ?: Intent(), Activity.RESULT_OK, Intent())
        assertEquals("Netherlands", home.findViewById<TextView>(R.id.countryName).text)
    }

    @Test
    fun firstRunLanguageChoiceRestartsInItOrTheButtonStartsTheTour() {
        // Counts one start, as one splash run does in SplashTest. Home is then expected to open
        // the language dialog, whose second item stores "fa" and restarts through SplashActivity.
        repository.countStart()
        home()
        shadowOf(ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialogList)).performItemClick(1)
        assertEquals("fa", app.getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE).getString("lang", null))
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // commit() writes synchronously, so the next home finds no language stored; the first
        // button of its dialog starts the tour.
        app.getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE).edit().clear().commit()
        val home = home()
        dialogButtons().getChildAt(0).performClick()
        TestData.idleFor(1000)
        val text = home.window.decorView.findViewById<TextView>(R.id.custom_text)
        // Each step shows its text, and nextTarget moves to the next one. After the third step the
        // overlay is gone from the decor view.
        for (step in listOf(R.string.tour_connect, R.string.tour_location, R.string.tour_menu)) {
            assertEquals(home.getString(step), text.text)
            home.window.decorView.findViewById<View>(R.id.nextTarget).performClick()
        }
        assertNull(home.window.decorView.findViewById<View>(R.id.custom_text))
    }

    @Test
    fun drawerItemsOpenTheirTargets() {
        val home = home()
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.share, 0)
        // Sharing goes through a chooser, so the shared text sits in the intent inside its
        // EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Get Free VPN: http://localhost:8080/", share.getStringExtra(Intent.EXTRA_TEXT))
        menu.performIdentifierAction(R.id.privacy, 0)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        menu.performIdentifierAction(R.id.support, 0)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        menu.performIdentifierAction(R.id.rate, 0)
        // Ten fake milliseconds run pending main-thread tasks so the rate dialog exists before its
        // button is clicked.
        TestData.idleFor(10)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rateButton).performClick()
        assertEquals("market://details?id=com.briritra.free", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun personalAdShowsItsPersianTextsAndBackWhileTryingOffersWaitOrExit() {
        app.getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE).edit().putString("lang", "fa").commit()
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.personal_ad).visibility)
        assertEquals("برنامه جدید ما", home.findViewById<TextView>(R.id.pAdTitle).text)

        // Key 61 with content 0, then back. Two dialog buttons are expected, and the first closes
        // the dialog without finishing home.
        app.sendBroadcast(Intent("com.briritra.free.v2.action.activity").putExtra("key", 61).putExtra("content", 0))
        TestData.idleFor(10)
        home.onBackPressed()
        assertEquals(2, dialogButtons().childCount)
        dialogButtons().getChildAt(0).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(home.isFinishing)
    }
}
