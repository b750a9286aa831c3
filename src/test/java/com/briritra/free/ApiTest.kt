/*
 * Tests ServerApi and ApiRepository against a MockWebServer. TestData.load serves the config and
 * the server list and reports whether they were stored. The tests then check parsing, which config
 * is selected, the VPN type that follows it and how requestNewServer walks the configs. The
 * repository is fetched through getInstance on each use, and the server is shut down after each
 * test.
 */
package com.briritra.free

import com.briritra.free.TestData.app
import com.briritra.free.mainApp.ServerRawKeys
import com.briritra.free.mainApp.api.ApiRepository
import com.briritra.free.mainApp.api.ServerApi
import com.tencent.mmkv.MMKV
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = MockWebServer()
    private val repository get() = ApiRepository.getInstance(app)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun urlBuildersAndFetchDeliverBodyOrFailure() {
        val api = ServerApi(app)
        assertEquals("http://h/servers/list.json", api.buildServersUrl("http://h", "list"))
        // The expected strings pin both URL shapes: the server list sits under /servers/, the
        // config under its own path segment, and each gets .json added.
        assertEquals("http://h/>@3@/config.json", api.buildConfigUrl("http://h", "config"))

        val results = mutableListOf<String>()
        val listener = object : ApiRepository.ResponseListener {
            override fun onResponse(response: String) { results += response }
            override fun onFailure() { results += "failure" }
        }
        server.enqueue(MockResponse().setBody("body"))
        api.fetchConfig(server.url("/a.json").toString(), listener)
        // Each fetch is awaited before the next starts, so results stay in call order.
        TestData.idleUntil { results.size == 1 }
        // Opening and closing a socket yields a port with nothing listening, so the connection is
        // refused and fetchConfig reports failure.
        val closedPort = ServerSocket(0).use { it.localPort }
        api.fetchConfig("http://localhost:$closedPort/a.json", listener)
        TestData.idleUntil { results.size == 2 }
        // A body cut off while it is read is a failure, not a crash.
        server.enqueue(MockResponse().setBody("body".repeat(1000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        api.fetchConfig(server.url("/a.json").toString(), listener)
        TestData.idleUntil { results.size == 3 }
        assertEquals(listOf("body", "failure", "failure"), results)
    }

    @Test
    fun reloadStoresParsesAndSelectsTheFirstVisibleConfig() {
        assertTrue(TestData.load(server))
        // The three categories, dcAfter 2 and status 1 come from the served data, and the first
        // visible config, DE-1, is selected with Germany as its info.
        assertEquals(3, repository.getParsedConfig()!!.categories!!.size)
        assertEquals(2, repository.getAdConfig()!!.dcAfter)
        assertEquals(1, repository.checkStatus())
        assertEquals("DE-1", repository.getSelectedConfig()!!.name)
        assertEquals("Germany", repository.getServerInfo(true))

        // A body that does not parse is not stored: the earlier data stays.
        assertFalse(TestData.load(server, servers = "<html>"))
        assertEquals(3, repository.getParsedConfig()!!.categories!!.size)
    }

    @Test
    fun vpnTypeFollowsTheSelectedConfig() {
        TestData.load(server)
        val categories = repository.getParsedConfig()!!.categories!!
        assertEquals(1, repository.getVpnType())
        // The second config of the first category keeps type 1; the first config of the second
        // category gives type 2 and its own info.
        repository.selectConfig(categories[0].configs!![1])
        assertEquals(1, repository.getVpnType())
        repository.selectConfig(categories[1].configs!![0])
        assertEquals(2, repository.getVpnType())
        assertEquals("Netherlands", repository.getServerInfo(true))
    }

    @Test
    fun requestNewServerWrapsOverTheVisibleConfigsAndAppendsTheRawLine() {
        TestData.load(server)
        repository.selectConfig(repository.getParsedConfig()!!.categories!![1].configs!![0])
        // called is checked right after the call, so onSuccess has to run before requestNewServer
        // returns.
        var called = false
        repository.requestNewServer(object : ApiRepository.ResponseCallback {
            override fun onSuccess() { called = true }
        })
        assertTrue(called)
        // From the second category's first config, the next request lands on DE-1 and the one
        // after on DE-2, so the walk wraps over the visible configs.
        assertEquals("DE-1", repository.getSelectedConfig()!!.name)
        repository.requestNewServer(object : ApiRepository.ResponseCallback {
            override fun onSuccess() {}
        })
        assertEquals("DE-2", repository.getSelectedConfig()!!.name)
        val raw = MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE).decodeString(ServerRawKeys.RAW_DATA_STRING_KEY.key)
        // Each request appends a line "name#category|:index" to the raw store, here DE-1 at index
        // 0 and DE-2 at index 1.
        assertEquals("DE-1#Germany|:0\nDE-2#Germany|:1\n", raw)
    }
}
