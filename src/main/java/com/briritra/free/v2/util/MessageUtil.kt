/*
 * Sends every message as a broadcast of one of two actions, with an int code under "key" and a
 * Serializable under "content". setPackage limits delivery to receivers inside this app.
 */
package com.briritra.free.v2.util

import android.content.Context
import android.content.Intent
import java.io.Serializable

/** Broadcasts between the screens and the V2Ray service: extras "key" and "content". */
object MessageUtil {
    const val ACTION_UI = "com.briritra.free.v2.action.activity"
    const val ACTION_SERVICE = "com.briritra.free.v2.action.service"

    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_SERVICE, what, content)

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_UI, what, content)

    private fun send(ctx: Context, action: String, what: Int, content: Serializable) {
        val intent = Intent(action).setPackage(ctx.packageName)
        intent.putExtra("key", what)
        intent.putExtra("content", content)
        ctx.sendBroadcast(intent)
    }
}
