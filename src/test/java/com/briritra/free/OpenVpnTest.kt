/*
 * Runs the OpenVPN path of HomeActivity under Robolectric, which records started activities and
 * services without running them. The test therefore builds LaunchVPN and OpenVPNService itself
 * from the recorded intents. Before each test a bound service binder is registered, and a
 * MockWebServer serves two categories whose remotes are a closed port and a listening socket. The
 * test follows the switch to the second category, the connection and the stop.
 */
package com.briritra.free

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.briritra.free.TestData.app
import com.briritra.free.TestData.category
import com.briritra.free.mainApp.ForceDC
import com.briritra.free.mainApp.HomeActivity
import com.briritra.free.mainApp.HomeActivity.ConnectionState
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class OpenVpnTest {
    private val server = MockWebServer()
    private val open = ServerSocket(0)

    /** The app binds OpenVPNService: its binder is registered, as the device would. */
    @Before
    fun bindService() {
        val intent = Intent(app, OpenVPNService::class.java).setAction("de.blinkt.openvpn.START_SERVICE")
        val service = Robolectric.buildService(OpenVPNService::class.java, intent).create().get()
        // Robolectric hands this binder to every later bindService for OpenVPNService, so the
        // activity's connection reaches this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), service.onBind(intent))
    }

    @After
    fun tearDown() {
        server.shutdown()
        open.close()
    }

    /** Runs what the device would: LaunchVPN, then the service it starts. */
    private fun runLaunchVpn() {
        TestData.idleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == LaunchVPN::class.java.name }
        // Clearing leaves LaunchVPN's own start as the next recorded service.
        shadowOf(app).clearStartedServices()
        // nextStartedActivity takes the intent off the queue, so the next runLaunchVpn waits for a
        // fresh LaunchVPN start.
        Robolectric.buildActivity(LaunchVPN::class.java, shadowOf(app).nextStartedActivity).setup()
        Robolectric.buildService(OpenVPNService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun closedRemoteIsReplacedThenTheTunnelConnectsAndStops() {
        val closedPort = ServerSocket(0).use { it.localPort }
        // The Kotlin "\\n" puts a backslash and n into the JSON, which reads it as a newline. The
        // first config is thus "client", "remote localhost <port>" and "#A" on three lines, named
        // "A".
        TestData.load(server, servers = """{"categories":[${category("Closed", true, "client\\nremote localhost $closedPort\\n#A")},
            ${category("Netherlands", true, "client\\nremote localhost ${open.localPort}\\n#B")}]}""")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(ConnectionState.Stopped, home.getState())
        home.findViewById<View>(R.id.status).performClick()
        runLaunchVpn()
        // The closed remote fails; after seven fake seconds the test expects Netherlands shown,
        // and the second launch then connects.
        TestData.idleUntil { home.getState() == ConnectionState.Stopped }
        TestData.idleFor(7000)
        assertEquals("Netherlands", home.findViewById<TextView>(R.id.countryName).text)

        runLaunchVpn()
        TestData.idleUntil { home.getState() == ConnectionState.Connected }
        TestData.idleFor(6000)
        assertEquals(home.getString(R.string.stop), home.findViewById<TextView>(R.id.status_text).text)

        home.stopOpenVpn()
        TestData.idleFor(10)
        assertEquals(ConnectionState.Stopped, home.getState())
        assertEquals(home.getString(R.string.start), home.findViewById<TextView>(R.id.status_text).text)
    }

    @Test
    fun forceDcStopsTheTunnelAndFinishes() {
        // Cleared first, so the assert after shows that starting ForceDC set it.
        OpenVPNService.U = false
        val activity = Robolectric.buildActivity(ForceDC::class.java).setup().get()
        TestData.idleFor(10)
        assertTrue(OpenVPNService.U)
        assertTrue(activity.isFinishing)
    }
}
