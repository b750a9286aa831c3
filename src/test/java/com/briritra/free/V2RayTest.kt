/*
 * Exercises the V2Ray parts without screens: AngConfigManager imports, Utils.decode, MmkvManager's
 * stored server list and selection, and the service's answers to messages. Before each test the
 * static state a previous core left behind is cleared.
 */
package com.briritra.free

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.briritra.free.TestData.app
import com.briritra.free.v2.dto.EConfigType
import com.briritra.free.v2.dto.ServerConfig
import com.briritra.free.v2.service.V2RayServiceManager
import com.briritra.free.v2.util.AngConfigManager
import com.briritra.free.v2.util.MessageUtil
import com.briritra.free.v2.util.MmkvManager
import com.briritra.free.v2.util.Utils
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class V2RayTest {
    @Before
    fun reset() = TestData.resetV2Ray()

    private val selected get() = MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")

    @Test
    fun importBatchConfigStoresEachLinkOfABase64ListAndNoneOfJunk() {
        val list = "vless://id@localhost:1000?type=tcp#A%20B\ntrojan://pw@[::1]:1001#T\njunk"
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(list.toByteArray())
        // The raw Base64 text is not itself a link, so importing it stores nothing and returns 0.
        assertEquals(0, AngConfigManager.importBatchConfig(encoded, "", true))
        // Decoded, the list holds a vless link, a trojan link on [::1] and a junk line. Only the
        // two links count, and "A%20B" becomes the remark "A B".
        assertEquals(2, AngConfigManager.importBatchConfig(Utils.decode(encoded), "sub", true))
        val keys = MmkvManager.decodeServerList()
        val first = MmkvManager.decodeServerConfig(keys[0])!!
        assertEquals("A B", first.remarks)
        assertEquals("sub", first.subscriptionId)
        assertEquals("localhost", first.fullConfig!!.outbounds[0].settings!!.vnext!![0].address)
        assertEquals(1001, MmkvManager.decodeServerConfig(keys[1])!!.fullConfig!!.outbounds[0].settings!!.servers!![0].port)
        // The first imported server becomes the selected one.
        assertEquals(keys[0], selected)
        // After this import the stored list is expected to be empty, so the two servers stored
        // before are gone as well.
        assertEquals(0, AngConfigManager.importBatchConfig("junk\nvless://id@nohost", "", false))
        assertTrue(MmkvManager.decodeServerList().isEmpty())
    }

    @Test
    fun decodeTakesPaddedUnpaddedOrUrlSafeText() {
        assertEquals("a?b>", Utils.decode("YT9iPg=="))
        assertEquals("a?b>", Utils.decode("YT9iPg"))
        // "Pz4_" uses '_', which only the URL-safe alphabet has; text that is not Base64 gives an
        // empty string.
        assertEquals("?>?", Utils.decode("Pz4_"))
        assertEquals("", Utils.decode("not base64!"))
    }

    @Test
    fun theFirstStoredServerStaysSelectedUntilAllAreRemoved() {
        // With an empty key, encodeServerConfig stores the config under a new key and returns that
        // key.
        val a = MmkvManager.encodeServerConfig("", ServerConfig.create(EConfigType.CUSTOM))
        val b = MmkvManager.encodeServerConfig("", ServerConfig.create(EConfigType.CUSTOM))
        assertEquals(listOf(a, b), MmkvManager.decodeServerList())
        assertEquals(a, selected)
        MmkvManager.removeAllServer()
        assertTrue(MmkvManager.decodeServerList().isEmpty())
        assertNull(selected)
        assertNull(MmkvManager.decodeServerConfig(a))
    }

    @Test
    fun serviceAnswersStartRunningDelayAndStopAndFailsWithoutOutbound() {
        val answers = mutableListOf<Pair<Int, Int>>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                answers += intent.getIntExtra("key", 0) to intent.getIntExtra("content", 0)
            }
        }, IntentFilter(MessageUtil.ACTION_UI))
        // The socket is open only inside use, so it is closed again before the stop.
        ServerSocket(0).use { open ->
            AngConfigManager.importBatchConfig("vless://id@localhost:${open.localPort}#L", "", true)
            V2RayServiceManager.startV2Ray(app)
            MessageUtil.sendMsg2Service(app, 1, "")
            // Start and message 1 give two answers, message 6 a third and the stop a fourth. The
            // expected keys are 11, 31, 61 and 41, with the third carrying a positive content.
            TestData.idleUntil { answers.size == 2 }
            MessageUtil.sendMsg2Service(app, 6, "")
            TestData.idleUntil { answers.size == 3 }
        }
        Utils.stopVService(app)
        TestData.idleUntil { answers.size == 4 }
        assertEquals(listOf(11, 31, 61, 41), answers.map { it.first })
        assertTrue(answers[2].second > 0)

        MmkvManager.removeAllServer()
        MmkvManager.encodeServerConfig("", ServerConfig.create(EConfigType.CUSTOM))
        // A custom config with no outbound is now the only server, so the start is expected to
        // answer with key 12.
        V2RayServiceManager.startV2Ray(app)
        TestData.idleUntil { answers.size == 5 }
        assertEquals(12, answers[4].first)
    }
}
