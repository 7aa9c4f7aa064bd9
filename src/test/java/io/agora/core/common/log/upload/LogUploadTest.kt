/*
 * Runs the log upload flow against LogServiceStandIn, which keeps uploaded objects in a temp
 * folder. The flow asks for a policy and zips the log folder into upLoadLog.zip beside it. It then
 * sends the zip to the policy's preSignedUrl and reports through the callback. Other tests cover
 * the worker, zipping, policy planning, and each failure path on its own. Outcome.await insists on
 * exactly one callback per upload.
 */
package io.agora.core.common.log.upload

import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.log.LogX
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.utils.GsonUtil
import io.agora.core.common.utils.Md5Util
import io.agora.core.common.waitUntil
import logservice.LogServiceStandIn
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Collects every callback and keeps the last error for field checks.
     */
    private class Outcome : AgoraCallback<String> {
        val results = ArrayList<String>()
        var error: AgoraRteError? = null
        override fun onSuccess(res: String?) {
            results.add("success $res")
        }

        override fun onFailure(error: AgoraRteError) {
            this.error = error
            results.add("failure")
        }

        fun await(): Outcome {
            waitUntil(30_000, "upload outcome") { results.isNotEmpty() }
            // After the first result it waits a little longer, so a second callback would show up
            // in the size check.
            Thread.sleep(100)
            assertEquals(results.toString(), 1, results.size)
            return this
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var storage: File
    private lateinit var baseUrl: String
    private lateinit var logDir: File

    @Before
    fun setUp() {
        LogX.init(context, "Upload")
        storage = temp.newFolder("storage")
        // Uploaded objects land in the storage folder, named after the last segment of their
        // preSignedUrl.
        baseUrl = LogServiceStandIn.start(storage)
        // The folder to upload holds one file.
        logDir = temp.newFolder("logs").apply { File(this, "app.log").writeText("line one\n") }
    }

    @After
    fun tearDown() = LogServiceStandIn.stop()

    private fun upload(dir: String = logDir.path, host: String = baseUrl) = Outcome().also {
        LoggerUploadManager.instance.uploadLog(context, dir, "app1", "1.0", host, mapOf("roomUuid" to "r1"), it)
    }.await()

    /**
     * Asks the service directly for a policy with tag "t", and fails if the body or its data is
     * missing.
     */
    private fun policy(): LoggerUploadPolicy {
        val body = GsonUtil.toJson(LoggerUploadPolicyRequest(tag = "t", appId = "app1"))
        val service = LoggerUploadRequestManager.getService(baseUrl, LoggerUploadService::class.java)
        val call = service.getLogPolicy("app1", emptyMap(), body.toRequestBody("application/json".toMediaTypeOrNull()))
        return call.execute().body()!!.data!!
    }

    private fun storedKey(policy: LoggerUploadPolicy) = policy.preSignedUrl.substringAfterLast("/")

    @Test
    fun uploadLogSendsTheZippedFolderAndReportsTheServiceAnswer() {
        val outcome = upload()
        // The success payload is JSON: appId plus a response whose data is itself a JSON string
        // naming the stored object and its size.
        val result = GsonUtil.jsonToObject<Map<String, Any>>(outcome.results[0].removePrefix("success "))!!
        assertEquals("app1", result["appId"])
        val data = GsonUtil.jsonToObject<Map<String, Any>>((result["response"] as Map<*, *>)["data"] as String)!!
        val stored = File(storage, data["object"] as String)
        assertEquals(stored.length().toString(), data["size"])
        // Entries are prefixed with the folder's own name.
        assertEquals(setOf("logs/", "logs/app.log"), ZipFile(stored).entries().toList().map { it.name }.toSet())
        // The zip is removed after a successful upload.
        assertFalse(File(logDir.parentFile, "upLoadLog.zip").exists())
    }

    @Test
    fun publicWorkerStartUploadsWithAGivenPolicy() {
        val policy = policy()
        // With a policy already given, the worker uploads without asking for one; the test waits
        // for the stored object, then for the zip to go.
        LoggerUploadWorker.startFileUploadWorker(context, logDir.path, "app1", GsonUtil.toJson(policy))
        waitUntil(30_000, "stored upload") { File(storage, storedKey(policy)).isFile }
        waitUntil(message = "zip removed") { !File(logDir.parentFile, "upLoadLog.zip").exists() }
    }

    @Test
    fun zipLogFileZipsAndCanDeleteTheFolder() {
        // Passing true deletes the folder once zipped; the zip sits in the parent under the name
        // upLoadLog.zip.
        val zip = LoggerUploadWorkerExecutor.zipLogFile(logDir.path, true)!!
        assertEquals(File(logDir.parentFile, "upLoadLog.zip"), zip)
        assertEquals(listOf("logs/", "logs/app.log"), ZipFile(zip).entries().toList().map { it.name })
        assertFalse(logDir.exists())

        val unreadable = temp.newFolder("other", "logs").apply { File(this, "a.log").writeText("a\n") }
        // The dangling link b.log cannot be read. A zip is still made, but the folder is kept, as
        // a.log shows.
        Files.createSymbolicLink(File(unreadable, "b.log").toPath(), File(unreadable, "gone.log").toPath())
        assertTrue(LoggerUploadWorkerExecutor.zipLogFile(unreadable.path, true)!!.isFile)
        assertTrue(File(unreadable, "a.log").exists())
    }

    @Test
    fun aValidZipIsReusedAndACorruptOneReplaced() {
        val zip = LoggerUploadWorkerExecutor.zipLogFile(logDir.path)!!
        File(logDir, "later.log").writeText("later\n")
        // A valid zip is reused, so later.log is not added and the entry count stays at 2.
        LoggerUploadWorkerExecutor.zipLogFile(logDir.path)
        assertEquals(2, ZipFile(zip).size())
        zip.writeText("not a zip")
        // The broken zip is rebuilt, giving 3 entries: the folder, app.log and later.log.
        LoggerUploadWorkerExecutor.zipLogFile(logDir.path)
        assertEquals(3, ZipFile(zip).size())
    }

    @Test
    fun fcrSourceSendsItsHeadersWithAuthorization() {
        // With the default source, Authorization joins the given headers, the tag passes through
        // unchanged, and the policy host is the base URL.
        val context = LoggerUploadAuthContext(authorization = "Bearer t", headers = mapOf("roomId" to "r1"))
        val plan = LoggerUploadPolicyPlanner.build(mapOf("roomUuid" to "r1"), "app1", "1.0", baseUrl, context)
        assertEquals(mapOf("roomId" to "r1", "Authorization" to "Bearer t"), plan.authHeaders)
        assertEquals(mapOf("roomUuid" to "r1"), plan.request.tag)
        assertFalse(plan.isWhiteboard)
        assertEquals(baseUrl, plan.policyHost)
    }

    @Test
    fun whiteboardSourceSignsTheBodyAndDropsBlockedHeaders() {
        // Source 2 drops Authorization, roomToken and UserId, keeps other headers, and adds ts
        // together with a sign equal to the MD5 of dataRawBody followed by ts.
        val context = LoggerUploadAuthContext(
            source = 2, policyHost = "http://logs.test/", ts = "1700", authorization = "Bearer t",
            headers = mapOf("Authorization" to "x", "roomToken" to "y", "UserId" to "z", "x-app" to "a")
        )
        val tag = mapOf("userUuid" to "u1", "roomUuid" to "r1", "role" to "host")
        val plan = LoggerUploadPolicyPlanner.build(tag, "app1", "1.0", baseUrl, context)
        assertEquals(mapOf("x-app" to "a", "ts" to "1700", "sign" to Md5Util.md5("${plan.dataRawBody}1700")), plan.authHeaders)
        // Only userUuid and roomUuid stay in the tag, and a tag given as a plain string becomes an
        // empty map.
        assertEquals(mapOf("userUuid" to "u1", "roomUuid" to "r1"), plan.request.tag)
        assertEquals(2, plan.request.source)
        assertTrue(plan.isWhiteboard)
        assertEquals("http://logs.test/", plan.policyHost)
        assertEquals(emptyMap<Any, Any>(), LoggerUploadPolicyPlanner.build("room", "app1", "1.0", baseUrl, context).request.tag)
    }

    @Test
    fun aPolicyBusinessErrorReachesTheCallerWithItsCode() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"code":403,"message":"app not allowed"}"""))
            LoggerUploadManager.instance.addHeader("x-tenant", "t1")
            val error = upload(host = server.url("/").toString()).error!!
            assertEquals(403 to "app not allowed", error.code to error.message)
            val request = server.takeRequest()
            assertEquals("/monitor/apps/app1/v2/log/oss/policy", request.path)
            // A header added through addHeader goes out with the policy request.
            assertEquals("t1", request.getHeader("x-tenant"))
        }
    }

    @Test
    fun aPolicyWithoutDataFails() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"code":0}"""))
            assertEquals("upload log Policy data is null", upload(host = server.url("/").toString()).error!!.message)
        }
    }

    @Test
    fun aMissingFolderFails() {
        assertEquals("File not exists", upload(dir = File(temp.root, "gone").path).error!!.message)
    }

    @Test
    fun aBlankPolicyFailsThroughTheCallback() {
        val outcome = Outcome()
        LoggerUploadCallbackRegistry.register("blank", outcome)
        // The callback is found through the key it was registered under; a blank policy makes
        // execute return false and report through that callback.
        assertFalse(LoggerUploadWorkerExecutor.execute(logDir.path, "app1", "", false, null, -1, "blank"))
        assertEquals("Invalid OSS policy response", outcome.await().error!!.message)
    }

    @Test
    fun anUploadThatStorageRefusesFailsWithItsStatus() {
        // Pointing the URL at an unknown object makes storage answer 404, which becomes the
        // error's httpCode, and nothing is stored.
        val policy = policy().apply { preSignedUrl = preSignedUrl.replaceAfterLast("/", "unknown.zip") }
        val outcome = Outcome()
        LoggerUploadCallbackRegistry.register("refused", outcome)
        val zip = LoggerUploadWorkerExecutor.zipLogFile(logDir.path)!!
        assertFalse(LoggerUploadWorkerExecutor.uploadFile(zip, "app1", policy, null, -1, "refused"))
        assertEquals(404, outcome.await().error!!.httpCode)
        assertFalse(File(storage, "unknown.zip").exists())
    }
}
