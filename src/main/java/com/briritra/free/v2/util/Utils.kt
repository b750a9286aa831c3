package com.briritra.free.v2.util

import android.content.Context
import java.util.Base64

object Utils {
    /** Base64 (standard or URL-safe, padding optional) to text; "" when it is not Base64. */
    fun decode(text: String): String = try {
        val t = text.filterNot { it.isWhitespace() }.trimEnd('=').replace('-', '+').replace('_', '/')
        String(Base64.getDecoder().decode(t), Charsets.UTF_8)
    } catch (e: Exception) {
        ""
    }

    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, 4, "")
    }
}
