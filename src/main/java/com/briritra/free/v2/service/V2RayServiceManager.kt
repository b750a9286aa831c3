/*
 * Starts the V2Ray core for the server MmkvManager has selected and answers service broadcasts,
 * but only while a core runs. Results go back as UI broadcasts: 11 for started and 12 for failed
 * to start. 31 or 32 report running or not running, 41 follows a stop and 61 carries a delay.
 */
package com.briritra.free.v2.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.briritra.free.v2.util.MessageUtil
import com.briritra.free.v2.util.MmkvManager
import com.google.gson.Gson
import libv2ray.V2RayPoint

/** Runs the V2Ray core for the selected server and answers the screens' messages while it runs. */
object V2RayServiceManager {
    private var point: V2RayPoint? = null
    private var appContext: Context? = null

    // Registered exactly while a core runs
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val context = appContext ?: return
            val p = point
            when (intent?.getIntExtra("key", 0)) {
                1 -> MessageUtil.sendMsg2UI(context, if (p?.isRunning == true) 31 else 32, "")
                4 -> {
                    stop()
                    MessageUtil.sendMsg2UI(context, 41, "")
                }
                // Measured on a new thread so the receiver, which runs on the main thread, returns
                // at once; with no core the delay sent is 0.
                6 -> Thread { MessageUtil.sendMsg2UI(context, 61, (p?.measureDelay() ?: 0L).toInt()) }.start()
            }
        }
    }

    fun startV2Ray(context: Context) {
        // Stopping first also unregisters the receiver, so it is never registered twice.
        stop()
        val app = context.applicationContext
        val config = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer() ?: "")
        val p = V2RayPoint(Gson().toJson(config?.fullConfig))
        try {
            p.runLoop()
        } catch (e: Exception) {
            MessageUtil.sendMsg2UI(app, 12, "")
            return
        }
        // Kept only after runLoop returns without throwing; a failed start leaves nothing running.
        point = p
        appContext = app
        app.registerReceiver(receiver, IntentFilter(MessageUtil.ACTION_SERVICE))
        MessageUtil.sendMsg2UI(app, 11, "")
    }

    private fun stop() {
        val p = point ?: return
        p.stopLoop()
        point = null
        appContext?.unregisterReceiver(receiver)
    }
}
