/*
 * Drives HomeActivity through V2Ray connections. A MockWebServer serves the category list, and a
 * local listening socket acts as a reachable endpoint. Each test calls home(), which clears any
 * leftover V2Ray core, loads the given categories into ApiRepository and builds the activity.
 * home() keeps the activity in a field so tearDown can reset it before the server and socket
 * close. Waits come from TestData: idleUntil polls in real time, while idleFor moves the main
 * looper's fake clock so delayed steps run without real waiting.
 */
package com.briritra.free

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briritra.free.TestData.app
import com.briritra.free.TestData.category
import com.briritra.free.mainApp.HomeActivity
import com.briritra.free.mainApp.HomeActivity.ConnectionState
import com.briritra.free.mainApp.ResultActivity
import com.briritra.free.mainApp.api.ApiRepository
import com.briritra.free.v2.util.Utils
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HomeV2RayTest {
    private val server = MockWebServer()
    /**
     * Port 0 takes any free port. The code never accepts on it, but the system still completes
     * connections to a listening socket, so configs aimed here count as reachable.
     */
    private val open = ServerSocket(0)
    private val openLink = "vless://id@localhost:${open.localPort}#Open"
    private var home: HomeActivity? = null

    @After
    fun tearDown() {
        // Detaches the screen, stops the core and lets delay tests still running end here, not in the next test.
        home?.resetConnectionMode()
        Utils.stopVService(app)
        TestData.idleUntil(1) { false }
        server.shutdown()
        open.close()
    }

    private fun home(vararg categories: String): HomeActivity {
        TestData.load(server, servers = """{"categories":[${categories.joinToString(",")}]}""")
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        return home!!
    }

    private fun statusText(home: HomeActivity) = home.findViewById<TextView>(R.id.status_text).text.toString()

    @Test
    fun tapConnectsShowsResultAndDisconnectStopsIt() {
        val home = home(category("Germany", true, openLink))
        assertEquals("Germany", home.findViewById<TextView>(R.id.countryName).text)
        home.findViewById<View>(R.id.status).performClick()
        TestData.idleUntil { home.getState() == ConnectionState.Connected }
        val alarms = shadowOf(home.getSystemService(android.app.AlarmManager::class.java))
        // idleUntil returns without failing at its deadline, so the assertNotNull after it is what
        // turns a missing alarm into a failure.
        TestData.idleUntil { alarms.peekNextScheduledAlarm() != null }
        assertNotNull(alarms.peekNextScheduledAlarm())
        TestData.idleFor(6000)
        assertEquals(home.getString(R.string.stop), statusText(home))
        assertEquals(ResultActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        home.findViewById<View>(R.id.status).performClick()
        val buttons = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.dialogButtons)
        buttons.getChildAt(0).performClick()
        TestData.idleFor(9000)
        assertEquals(ConnectionState.Stopped, home.getState())
        assertEquals(home.getString(R.string.start), statusText(home))
    }

    @Test
    fun unreachableServerIsReplacedByTheNextOne() {
        // use closes the socket at once, so the port was free a moment ago but nothing listens on
        // it now and connections are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val json = """{"outbounds":[{"protocol":"vmess","settings":{"vnext":[{"address":"localhost","port":${open.localPort}}]}}]}"""
        val fileLink = "file://" + Base64.getEncoder().encodeToString(json.toByteArray()) + "#Open"
        val home = home(category("Germany", true, "vless://id@localhost:$closedPort#Closed"), category("France", true, fileLink))
        home.findViewById<View>(R.id.status).performClick()
        TestData.idleUntil { home.findViewById<TextView>(R.id.countryName).text == "France" }
        TestData.idleFor(1000)
        TestData.idleUntil { home.getState() == ConnectionState.Connected }
        TestData.idleFor(6000)
        assertEquals("France", home.findViewById<TextView>(R.id.countryName).text)
        assertEquals("Open", ApiRepository.getInstance(app).getSelectedConfig()!!.name)
        assertEquals(home.getString(R.string.stop), statusText(home))
    }

    @Test
    fun statusBroadcastKeysMapToStates() {
        val home = home(category("Germany", true, openLink))
        // Consecutive expected states always differ, so a key that left the state unchanged fails
        // its own check rather than passing on the one before.
        for ((key, state) in listOf(99 to ConnectionState.Connecting, 32 to ConnectionState.Stopped, 31 to ConnectionState.Connected,
                41 to ConnectionState.Stopped, 11 to ConnectionState.Connected, 12 to ConnectionState.Stopped)) {
            app.sendBroadcast(Intent("com.briritra.free.v2.action.activity").putExtra("key", key))
            TestData.idleFor(10)
            assertEquals("key $key", state, home.getState())
        }
    }
}
