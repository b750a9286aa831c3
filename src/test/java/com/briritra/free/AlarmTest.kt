/*
 * Tests Alarm against Robolectric's AlarmManager and NotificationManager. scheduleAndFire
 * schedules the alarm, checks its time and fires the pending intent the alarm holds, while the
 * receiver collects the key of every service broadcast into stops. With the test data loaded, the
 * fired alarm asks V2Ray to stop, posts one notification in the saved language and clears the
 * connected flag. With no data loaded, it does nothing.
 */
package com.briritra.free

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.briritra.free.TestData.app
import com.briritra.free.mainApp.Alarm
import com.briritra.free.mainApp.api.ApiRepository
import com.briritra.free.v2.util.MessageUtil
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val stops = mutableListOf<Int>()

    /** Schedules the alarm for the given hours and fires it through the pending intent AlarmManager holds. */
    private fun scheduleAndFire(hours: Int) {
        // Registered before firing so the stop broadcast sent while the alarm runs is caught.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                stops += intent.getIntExtra("key", 0)
            }
        }, IntentFilter(MessageUtil.ACTION_SERVICE))
        val now = System.currentTimeMillis()
        Alarm().scheduleAlarm(app, hours)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The trigger time may be off by up to one second; for example, 2 hours gives now plus
        // 7,200,000 ms.
        assertEquals((now + hours * 3600_000L).toDouble(), alarm.triggerAtTime.toDouble(), 1000.0)
        alarm.operation!!.send()
        TestData.idleFor(10)
    }

    @Test
    fun firedWithStatusOneStopsAlertsInTheSavedLanguageAndClearsConnected() {
        val server = MockWebServer()
        TestData.load(server)
        server.shutdown()
        // Written the same way BaseActivity saves it, so the notification comes out in "fa".
        app.getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE).edit().putString("lang", "fa").commit()
        val repository = ApiRepository.getInstance(app)
        repository.setConnected(true)
        scheduleAndFire(2)
        // Key 4 is the code Utils.stopVService sends to stop the core.
        assertEquals(listOf(4), stops)
        val notification = shadowOf(notifications.single())
        assertEquals("اتصال قطع شد", notification.contentTitle)
        assertTrue(notification.contentText.startsWith(app.getString(R.string.app_name)))
        assertFalse(repository.isConnected())
    }

    @Test
    fun firedWithAnyOtherStatusDoesNothing() {
        scheduleAndFire(1)
        assertTrue(stops.isEmpty())
        assertTrue(notifications.isEmpty())
    }
}
