/*
 * Sets up a one-shot alarm that can shut the tunnel down after a given number of hours.
 * scheduleAlarm asks AlarmManager to wake the device and send a broadcast back to this receiver,
 * and cancelAlarm drops that same pending broadcast. When the alarm fires, onReceive reads the
 * saved language and asks ApiRepository for the stored status. Only when that status is 1 does it
 * stop the V2Ray service, post a localized high-priority notification and record the app as
 * disconnected.
 */
package com.briritra.free.mainApp

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.briritra.free.R
import com.briritra.free.mainApp.api.ApiRepository
import com.briritra.free.v2.util.Utils

import de.blinkt.openvpn.core.IOpenVPNServiceInternal

import java.util.Locale

/**
 * showNotification uses the fields set in onReceive within the same call. The instances that only
 * schedule or cancel the alarm never read them.
 */
class Alarm : BroadcastReceiver() {

    private var vpnService: IOpenVPNServiceInternal? = null
    private var apiClient: ApiRepository? = null
    /**
     * Set from shared preferences in onReceive. showNotification builds every Locale from it with
     * !!, so it must be set before that call.
     */
    private var languageCode: String? = null

    private val onetimeExtraKey = "onetime"
    /**
     * The id is fixed, so a second alert replaces the earlier notification instead of adding
     * another.
     */
    private val notificationId = 712398
    private fun showNotification(context: Context) {
        val mNotificationMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannelId = "DCALERT:com.briritra.free"
        // The body is a format string whose argument is the app name. Both are resolved in the
        // saved app language, not the device language.
        val notificationLangTxt = getLocalizedText(
            Locale(languageCode!!),
            R.string.notif_body_alert,
            context
        )
        val formattedNotificationText = notificationLangTxt.format(
            getLocalizedText(
                Locale(languageCode!!),
                R.string.app_name,
                context
            )
        )

        val mainIntent = Intent(context, SplashActivity::class.java)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        // Tapping the notification opens SplashActivity. Recent Android versions require a
        // mutability flag on every PendingIntent.
        val mainPending = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE)

        // Notification channels exist only from Android O on. There, sound, vibration and
        // importance are set on the channel, and the formatted body also serves as the channel
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(notificationChannelId, formattedNotificationText, importance)
            mChannel.enableVibration(true)
            mChannel.setSound(defaultSoundUri,audioAttrs)
            mNotificationMgr.createNotificationChannel(mChannel)
        }

        // Before Android O the channel id is ignored and PRIORITY_HIGH sets how prominent the
        // alert is. Auto-cancel removes the notification once it is tapped.
        val notification = NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle(getLocalizedText(Locale(languageCode!!), R.string.notif_title_alert, context))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentText(formattedNotificationText)
            .setSmallIcon(R.drawable.ic_service_active)
            .setContentIntent(mainPending)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
        mNotificationMgr.notify(notificationId, notification.build())
    }

    fun cancelAlarm(context: Context) {
        // To cancel, this must match the PendingIntent from scheduleAlarm: same component and
        // request code 0. Extras are not part of Intent matching, so leaving out the onetime extra
        // here still matches.
        val intent = Intent(context, Alarm::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Copies the current Configuration before changing its locale. The resulting context resolves
     * the string in that locale while the app's own resources keep theirs.
     */
    fun getLocalizedText(locale: Locale, resourceId: Int, context: Context): String {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        val localizedContext = context.createConfigurationContext(configuration)
        return localizedContext.getText(resourceId).toString()
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            setVpnService(IOpenVPNServiceInternal.Stub.asInterface(service))
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            setVpnService(null)
        }
    }

    fun setVpnService(service: IOpenVPNServiceInternal?) {
        vpnService = service
    }

    fun scheduleAlarm(context: Context, time: Int) {
        Log.d("vtest", "setting alarm")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, Alarm::class.java)
        intent.putExtra(onetimeExtraKey, true)

        // time is given in hours
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // The product is computed in Int, so values up to 596 hours fit. For example, 5 hours
        // gives 5 * 3600 * 1000 = 18,000,000 ms after now. Reusing request code 0 means a new call
        // replaces any alarm still pending.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 3600 * 1000, pendingIntent)

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val powerManager = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppName:tag")
        // The partial wake lock keeps the CPU running through the status check and the service
        // stop. Its 10-minute timeout releases it even if the release at the end is never reached.
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)

        val languagePrefs = context.getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
        languageCode = languagePrefs.getString("lang", "")

        apiClient = ApiRepository.getInstance(context)
        // checkStatus returns the status that ApiRepository.reload last stored, or 3 when there is
        // none. Only the value 1 leads to the stop, the notification and the cleared connected
        // flag.
        val status = apiClient?.checkStatus()
        if(status == 1) {
            Utils.stopVService(context)
            showNotification(context)
            apiClient?.setConnected(false)
        }

        wakeLock.release()
    }

}
