/*
 * Robolectric tests that drive ApiHelper against a local MockWebServer over HTTPS. They check each
 * request's method, path, headers and body, and how answers are parsed. Each test queues answers,
 * makes its calls, then takes the recorded requests in order with assertRequest. The count and
 * order of answer calls must therefore match the requests made. helper seeds the tokens and expiry
 * in the preferences that ApiHelper.create receives, and pbxServer resets the ApiHelper singleton
 * so each test's helper uses that test's port.
 */
package app.api

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiHelperTest {
    private lateinit var server: MockWebServer
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        server = pbxServer()
        // This is the file Flutter's shared_preferences plugin uses, hence the "flutter." prefix
        // on every key below.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * An expiry one hour ahead causes no refresh request in these tests, while ten minutes ahead
     * does. commit() writes synchronously, so the values are in place before create runs.
     */
    private fun helper(tokenExpiry: Long = System.currentTimeMillis() + 3_600_000): ApiHelper {
        prefs.edit().putString("flutter.auth_token_key", "tok").putString("flutter.refresh_token_key", "ref")
            .putLong("flutter.oauth_token_expires_at", tokenExpiry).commit()
        return ApiHelper.create(RuntimeEnvironment.getApplication(), "localhost:${server.port}", prefs)
    }

    /**
     * MockWebServer serves queued answers one per request, in enqueue order.
     */
    private fun answer(body: String = "{}", code: Int = 200, type: String = "application/json") =
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body))

    private fun assertRequest(method: String, path: String, body: String, token: String? = "tok") {
        // takeRequest blocks until a request is recorded and returns requests in arrival order.
        val request = server.takeRequest()
        assertEquals(method, request.method)
        assertEquals(path, request.path)
        // With a null token the request must carry no Authorization header at all, as the refresh
        // request does.
        assertEquals(token?.let { "Bearer $it" }, request.getHeader("Authorization"))
        assertEquals("Example-App-v-1-Flutter", request.getHeader("User-Agent"))
        assertEquals("sv-SE", request.getHeader("Accept-Language"))
        // GETs are expected with an empty body. The argument-less POST and DELETE calls send "{}".
        assertEquals(body, request.body.readUtf8())
    }

    @Test
    fun profileOverrideAndReset() {
        val api = helper()
        answer(); answer()
        api.overrideProfile("7")
        api.resetOverride()
        assertRequest("POST", "/user/profile/7/override", "{}")
        assertRequest("POST", "/user/profile/0/override", "{}")
    }

    @Test
    fun channelActions() {
        val api = helper()
        repeat(4) { answer() }
        api.sendDtmf("ch1", "5")
        assertTrue(api.holdCall(true, "ch1"))
        assertTrue(api.holdCall(false, "ch1"))
        assertTrue(api.waitOnUser("ch1", "u9"))
        // sendDtmf's result is not asserted, but its request comes first and uses one of the four
        // answers.
        assertRequest("POST", "/channel/ch1/dtmf", "{\"digit\":\"5\"}")
        assertRequest("POST", "/channel/ch1/hold", "{}")
        assertRequest("DELETE", "/channel/ch1/hold", "{}")
        assertRequest("POST", "/channel/ch1/waiton/u9", "{}")
    }

    @Test
    fun listsAreParsedAndSorted() {
        val api = helper()
        // The null-id entry is expected to be dropped and the rest ordered by first then last
        // name: Al Z (103), Bo A (101), Bo B (102).
        answer("""[{"id":"2","firstName":"Bo","lastName":"B","number":"102"},{"id":null,"firstName":"A"},
            {"id":"3","firstName":"Al","lastName":"Z","number":"103"},{"id":"1","firstName":"Bo","lastName":"A","number":"101"}]""")
        // Sales has no counts or direct flag. Only Support's values are asserted, and the queues
        // keep the order they were sent in.
        answer("""[{"name":"Support","number":"300","available":2,"total":5,"direct":true},{"name":"Sales","number":"301"}]""")
        // Contacts sit under a "contacts" key and come back sorted by name, Eva before Olle.
        answer("""{"contacts":[{"name":"Olle"},{"name":"Eva"}]}""")
        // Calls arrive as an object keyed by id, so the ids are compared as a set, without order.
        answer("""{"calls":{"c1":{},"c2":{}}}""")
        assertEquals(listOf("103", "101", "102"), api.getUsers().map { it.number })
        val queues = api.getQueues()
        assertEquals(listOf("Support", "Sales"), queues.map { it.name })
        assertEquals(listOf(2, 5, true), listOf(queues[0].available, queues[0].total, queues[0].isDirect))
        assertEquals(listOf("Eva", "Olle"), api.getContacts().map { it.name })
        assertEquals(setOf("c1", "c2"), api.getCalls().map { it.id }.toSet())
        assertRequest("GET", "/company/users", "")
        assertRequest("GET", "/user/queues", "")
        assertRequest("GET", "/user/contacts?limit=9999", "")
        assertRequest("GET", "/user/calls", "")
    }

    @Test
    fun recordingStartAndStop() {
        val api = helper()
        answer(); answer()
        assertTrue(api.startRecording("ch1"))
        assertTrue(api.stopRecording("r1"))
        assertRequest("POST", "/channel/ch1/record", "{}")
        assertRequest("POST", "/recording/live/r1/stop", "{}")
    }

    @Test
    fun transfers() {
        val api = helper()
        repeat(4) { answer() }
        assertTrue(api.transferCall(false, "ch1", "200"))
        assertTrue(api.transferCall(true, "ch1", "201"))
        assertTrue(api.confirmAttendedTransfer("ch1"))
        assertTrue(api.cancelAttendedTransfer("ch1"))
        assertRequest("POST", "/channel/ch1/transfer", "{\"exten\":\"200\"}")
        assertRequest("POST", "/channel/ch1/atxfer", "{\"exten\":\"201\"}")
        assertRequest("POST", "/channel/ch1/atxfer/transfer", "{}")
        assertRequest("DELETE", "/channel/ch1/atxfer", "{}")
    }

    @Test
    fun staleTokenIsRefreshedAndStored() {
        // Ten minutes to expiry counts as stale, so the first call sends a refresh before anything
        // else.
        val api = helper(tokenExpiry = System.currentTimeMillis() + 600_000)
        answer("""{"access_token":"new","expires_in":3600}""")
        answer()
        assertTrue(api.isSessionValid())
        assertTrue(api.startRecording("ch1"))
        // The refresh request carries the stored refresh token and no Authorization header. The
        // following call already uses the new token.
        assertRequest("POST", "/oauth2/refresh-token",
            "{\"grant_type\":\"refresh_token\",\"client_id\":\"YOUR_CLIENT_ID\",\"refresh_token\":\"ref\"}", token = null)
        assertRequest("POST", "/channel/ch1/record", "{}", token = "new")
        assertEquals("new", prefs.getString("flutter.auth_token_key", null))
        // expires_in 3600 seconds must be stored as an absolute time about one hour ahead. The
        // 10-second lower bound allows for time elapsed during the test.
        val expiry = prefs.getLong("flutter.oauth_token_expires_at", 0) - System.currentTimeMillis()
        assertTrue(expiry in 3_590_000..3_600_000)
    }

    @Test
    fun errorAnswersGiveFalseOrEmpty() {
        val api = helper()
        // The failures, in order, are a 500, a 200 with a non-JSON content type, truncated JSON
        // and a 404. The boolean calls give false, the list calls give empty, and four requests in
        // all show none was retried.
        answer(code = 500)
        answer(type = "audio/mpeg")
        answer("[{\"name\":")
        answer(code = 404)
        assertFalse(api.startRecording("ch1"))
        assertFalse(api.waitOnUser("ch1", "u1"))
        assertTrue(api.getQueues().isEmpty())
        assertTrue(api.getUsers().isEmpty())
        assertEquals(4, server.requestCount)
    }

    @Test
    fun refreshAnswerWithoutTokenOrJsonIsAFailedRefresh() {
        // Expiry 0 forces a refresh. An answer without access_token fails isSessionValid. The "not
        // json" answer fails startRecording's refresh, so no record request is sent and the old
        // token stays stored.
        val api = helper(tokenExpiry = 0)
        answer("""{"expires_in":3600}""")
        answer("not json")
        assertFalse(api.isSessionValid())
        assertFalse(api.startRecording("ch1"))
        assertEquals("tok", prefs.getString("flutter.auth_token_key", null))
        assertEquals(2, server.requestCount)
    }

    companion object {
        /**
         * One certificate serves every server and the trust store. Its localhost name lets
         * hostname verification pass.
         */
        private val certificate: HeldCertificate by lazy {
            HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        }

        /**
         * A PBX on this machine over TLS. The JVM's default trust store is pointed at its
         * certificate, which the next ApiClient's OkHttpClient reads; the ApiHelper singleton is
         * cleared so that client is built with this server's port.
         */
        fun pbxServer(): MockWebServer {
            // load(null, null) initializes an empty in-memory store, which then holds only this
            // certificate as a trusted entry.
            val keyStore = KeyStore.getInstance("PKCS12")
            keyStore.load(null, null)
            keyStore.setCertificateEntry("pbx", certificate.certificate)
            // The trust store properties take a file path, so the store is written to a temp file
            // that deleteOnExit removes when the JVM ends.
            val file = File.createTempFile("pbx-trust", ".p12")
            file.deleteOnExit()
            file.outputStream().use { keyStore.store(it, "secret".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "secret")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            // Needs a static field named instance on ApiHelper; otherwise getDeclaredField throws
            // NoSuchFieldException.
            ApiHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            val server = MockWebServer()
            // false means the server speaks HTTPS directly rather than acting as a tunneling
            // proxy.
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            server.start()
            return server
        }
    }
}
