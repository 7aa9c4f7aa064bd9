/*
 * Exercises three areas. First, calls run through MyRequestManager against MockWebServer, with the
 * callback sequence checked. Second, RetryDomainInterceptor and RetryInterceptor on a bare
 * OkHttpClient. Third, the environment settings. Recorder turns each callback into a string, so a
 * test compares the full sequence, including the final "complete" that follows both success and
 * error. Every call waits for that "complete" before asserting.
 */
package io.agora.core.common.http

import io.agora.core.common.helper.SPreferenceManager
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.http.core.BaseDomain
import io.agora.core.common.http.interceptor.FcrHttpHeaderManager
import io.agora.core.common.http.interceptor.RetryDomainInterceptor
import io.agora.core.common.http.interceptor.RetryInterceptor
import io.agora.core.common.http.utils.FcrHttpEnv
import io.agora.core.common.http.utils.FcrHttpEnvUtils
import io.agora.core.common.log.LogX
import io.agora.core.common.utils.CommonConstants
import io.agora.core.common.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.http.GET
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    /**
     * One GET whose body Gson reads into HttpBaseRes with a String payload.
     */
    interface RoomApi {
        @GET("rooms/r1")
        fun room(): Call<HttpBaseRes<String>>
    }

    private class Recorder : HttpCallback<HttpBaseRes<String>>() {
        val events = ArrayList<String>()
        override fun onSuccess(res: HttpBaseRes<String>?) {
            events.add("success ${res?.code} ${res?.data}")
        }

        override fun onError(httpCode: Int, code: Int, message: String?) {
            events.add("error $httpCode $code $message")
        }

        override fun onComplete() {
            events.add("complete")
        }
    }

    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.start()
        // The log is set up before any call, since HTTP lines can be written to it.
        LogX.init(context, "Http")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds the Retrofit service for baseUrl and runs the call through exc. It then polls until
     * onComplete; the polling idles the main looper, where the callbacks arrive.
     */
    private fun exc(baseUrl: String = server.url("/").toString()): List<String> {
        val recorder = Recorder()
        MyRequestManager.exc(MyRequestManager.build(baseUrl).create(RoomApi::class.java).room(), recorder)
        waitUntil(message = "onComplete") { "complete" in recorder.events }
        return recorder.events
    }

    @Test
    fun callSendsTheHeadersAndReportsTheBody() {
        // Turns on writing HTTP traffic into the log folder's http subfolder.
        CommonConstants.isWriteHTTPToFile = true
        // The token is registered once in FcrHttpHeaderManager, and the server must see it under
        // the name "token".
        FcrHttpHeaderManager.addHeader(FcrHttpHeaderManager.HEADER_TOKEN, "t1")
        server.enqueue(MockResponse().setBody("""{"code":0,"data":"room one"}"""))
        assertEquals(listOf("success 0 room one", "complete"), exc())
        assertEquals("t1", server.takeRequest().getHeader("token"))
        val logDir = File(LogX.getLogPath(), "http")
        // Log writes are not immediate, so this polls for the 200 response line.
        waitUntil(message = "HTTP lines in the log") {
            logDir.listFiles().orEmpty().any { it.readText().contains("[HTTP] <-- 200") }
        }
        val logged = logDir.listFiles().orEmpty().joinToString("") { it.readText() }
        // The token header line appears in the log with its value replaced by the characters in
        // the assertion, and "t1" never appears.
        assertTrue(logged.contains("[HTTP] token: ██") && !logged.contains("token: t1"))
    }

    @Test
    fun aSuccessWithoutBodyIsAnError() {
        server.enqueue(MockResponse().setResponseCode(204))
        // A 204 has no body, so the result is an error: HTTP code 204, business code -1 and this
        // exact message. It differs in spacing from the unreadable-body case below.
        assertEquals(listOf("error 204 -1 Server Error( data is null)", "complete"), exc())
    }

    @Test
    fun aFailureWithAParsedErrorBodyReportsItsCodeAndMessage() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"code":31,"message":"room closed"}"""))
        // The error body of a 500 is parsed as HttpBaseRes, and its code and message are reported.
        assertEquals(listOf("error 500 31 room closed", "complete"), exc())
    }

    @Test
    fun aFailureWithAnUnreadableBodyIsReportedOnce() {
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
        // An HTML body cannot be parsed, so the business code is -1, and exactly one error comes
        // before complete.
        assertEquals(listOf("error 502 -1 Server Error( data is null )", "complete"), exc())
    }

    @Test
    fun aTransportFailureHasNoHttpCode() {
        val closed = server.url("/").toString()
        // With the server shut down, the connection fails. Both codes are -1, and only the prefix
        // is checked because the message comes from the failure.
        server.shutdown()
        val events = exc(closed)
        assertEquals(2, events.size)
        assertTrue(events[0], events[0].startsWith("error -1 -1 "))
    }

    /**
     * A client that holds only the given application interceptors.
     */
    private fun client(vararg interceptors: okhttp3.Interceptor) =
        OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.build()

    @Test
    fun aRetryRequestMovesToTheDomainThatAnswers() {
        val second = MockWebServer().apply { start() }
        val refused = server.url("/").toString()
        server.shutdown()
        second.enqueue(MockResponse().setBody("ok"))
        val domain = BaseDomain(listOf(refused, second.url("/").toString()))
        // The "retry" header is what makes RetryDomainInterceptor try other domains.
        val request = Request.Builder().url("${refused}rooms?id=1").header("retry", "1").build()
        val response = client(RetryDomainInterceptor(domain)).newCall(request).execute()
        assertEquals("ok", response.body!!.string())
        // The request moved to the second host but kept its path and query.
        assertEquals("/rooms?id=1", second.takeRequest().path)
        // The domain index stays on the host that answered, so later calls start there.
        assertEquals(1, domain.currentDomainIndex)
        second.shutdown()
    }

    @Test
    fun aRetryRequestPassesDomainsThatAnswerWithFailures() {
        // The interceptor tries servers in order and moves on until one answers with a success.
        // Here that is the third, which leaves the index at 2.
        val servers = listOf(server, MockWebServer().apply { start() }, MockWebServer().apply { start() })
        val urls = servers.map { it.url("/").toString() }
        val request = Request.Builder().url("${urls[0]}api/ping?x=1").header("retry", "1").build()
        servers[0].enqueue(MockResponse().setResponseCode(503).setBody("a down"))
        servers[1].enqueue(MockResponse().setResponseCode(500).setBody("b down"))
        servers[2].enqueue(MockResponse().setBody("pong"))
        val domain = BaseDomain(urls)
        assertEquals("pong", client(RetryDomainInterceptor(domain)).newCall(request).execute().body!!.string())
        assertEquals("/api/ping?x=1", servers[2].takeRequest().path)
        assertEquals(2, domain.currentDomainIndex)

        servers[0].enqueue(MockResponse().setResponseCode(503).setBody("a down"))
        servers.drop(1).forEach { it.enqueue(MockResponse().setResponseCode(502).setBody("down")) }
        // Every domain fails this time, with a fresh BaseDomain. The caller gets the first
        // domain's response, 503 with "a down".
        val failed = client(RetryDomainInterceptor(BaseDomain(urls))).newCall(request).execute()
        assertEquals(503 to "a down", failed.code to failed.body!!.string())
        // The counts add up across both rounds, one request per server in each, so each server
        // shows 2.
        assertEquals(listOf(2, 2, 2), servers.map { it.requestCount })
        servers.drop(1).forEach { it.shutdown() }
    }

    /**
     * Without the retry header, the 503 is returned as it came, after one request. BaseDomain
     * still advances, so the next call would use the other domain.
     */
    @Test
    fun aFailedCallWithoutRetryHeaderOnlyMovesToTheNextDomain() {
        val other = "http://localhost:1/"
        val domain = BaseDomain(listOf(server.url("/").toString(), other))
        server.enqueue(MockResponse().setResponseCode(503))
        val response = client(RetryDomainInterceptor(domain)).newCall(Request.Builder().url(server.url("/a")).build()).execute()
        assertEquals(503, response.code)
        assertEquals(1, server.requestCount)
        assertEquals(other, domain.currentDomain)
    }

    @Test
    fun retryInterceptorStopsAfterItsExtraTries() {
        // RetryInterceptor(2) sends 1 plus 2 requests and returns the last 500; the fourth queued
        // response is never used.
        repeat(4) { server.enqueue(MockResponse().setResponseCode(500)) }
        val response = client(RetryInterceptor(2)).newCall(Request.Builder().url(server.url("/")).build()).execute()
        assertEquals(500, response.code)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun environmentIsStoredInPreferences() {
        // Preferences are set up before the environment is read; with nothing stored, getEnv gives
        // PROD.
        SPreferenceManager.init(context)
        assertEquals(FcrHttpEnv.PROD, FcrHttpEnvUtils.getEnv())
        FcrHttpEnvUtils.setEnv(CommonConstants.environmentMap["4"])
        // setEnv(null) is expected to keep the environment from key "4", which isPrivate reports
        // and isProd denies.
        FcrHttpEnvUtils.setEnv(null)
        assertTrue(FcrHttpEnvUtils.isPrivate())
        assertFalse(FcrHttpEnvUtils.isProd())
        assertNull(CommonConstants.environmentMap["5"])
        // Switching debug mode on is expected to leave HTTP file logging off.
        CommonConstants.setDebugMode(true)
        assertFalse(CommonConstants.isWriteHTTPToFile)
    }
}
