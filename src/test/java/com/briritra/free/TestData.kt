/*
 * Shared helpers for the Robolectric tests. They build category JSON, point the app's base URL at
 * a MockWebServer, clear a V2Ray core left by earlier tests, reload ApiRepository and wait on the
 * main looper. load chains the reset, serve and a reload, then waits for the reload's answer.
 */
package com.briritra.free

import android.os.Looper
import com.briritra.free.mainApp.api.ApiRepository
import com.briritra.free.v2.service.V2RayServiceManager
import com.tencent.mmkv.MMKV
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The stub API's files, served by MockWebServer as the base URL, and main-looper waits. */
object TestData {
    val app get() = RuntimeEnvironment.getApplication()
    val config get() = File("stubs/api/>@3@/config.json").readText()
    val servers get() = File("stubs/api/servers/list.json").readText()

    /**
     * The config name is the text after a link's last '#', or the whole link when it has none. The
     * link goes into "decrypted" unescaped.
     */
    fun category(name: String, visible: Boolean, vararg links: String) =
        """{"name":"$name","visible":$visible,"configs":[${links.joinToString(",") { """{"name":"${it.substringAfterLast('#')}","img":"","decrypted":"$it"}""" }}]}"""

    fun serve(server: MockWebServer, servers: String = this.servers, config: String = this.config) {
        server.dispatcher = object : Dispatcher() {
            // Any path under /servers/ gets the server list; every other path gets the config.
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(if (request.path!!.startsWith("/servers/")) servers else config)
        }
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
            .encode(ApiRepository.BASE_URL_KEY, server.url("/").toString().trimEnd('/'))
    }

    /**
     * Forgets a V2Ray core that an earlier test's timers left running: its receiver was registered
     * with an application that Robolectric has since replaced.
     */
    fun resetV2Ray() = listOf("point", "appContext").forEach {
        V2RayServiceManager::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /** Serves the data and reloads the repository; returns whether it succeeded. */
    fun load(server: MockWebServer, servers: String = this.servers, config: String = this.config): Boolean {
        resetV2Ray()
        serve(server, servers, config)
        var result: Boolean? = null
        ApiRepository.getInstance(app).reload(object : ApiRepository.ResponseListener {
            override fun onResponse(response: String) { result = true }
            override fun onFailure() { result = false }
        })
        idleUntil { result != null }
        // If neither callback comes within ten seconds, result stays null and this throws.
        return result!!
    }

    fun idleUntil(seconds: Long = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        // The condition is checked first, so one that is already true returns at once without
        // idling. On timeout the loop just ends, without failing.
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // idle() runs only tasks due at the paused looper's current time; the real sleep gives
            // background threads time to post.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Moves the fake clock forward, running tasks scheduled up to then, with no real time passing.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
