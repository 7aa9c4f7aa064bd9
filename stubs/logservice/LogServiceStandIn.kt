/*
 * Stand-in for the log service and its object storage, which can't be had here: a small HTTP
 * server on loopback, on a port that the OS picks. It hands out an upload policy for each policy
 * request, stores the zip PUT to the policy's address under its key in the folder it was started
 * with, and confirms the upload callback for a stored key. It prints one line per request.
 */
package logservice

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.log.upload.LoggerUploadCallbackInfo
import io.agora.core.common.log.upload.LoggerUploadPolicy
import io.agora.core.common.utils.GsonUtil
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object LogServiceStandIn {
    private const val STORAGE_PATH = "/storage/"
    private const val BUCKET_NAME = "logs"
    private val policyPath = Regex("/monitor/apps/([^/]+)/v2/log/oss/policy")
    private val callbackPath = Regex("/monitor/apps/([^/]+)/v1/log/oss/callback")

    private var server: HttpServer? = null
    private lateinit var folder: File
    private lateinit var baseUrl: String
    private val issuedKeys = ConcurrentHashMap.newKeySet<String>()

    /** Starts the server, storing uploads in [folder], and returns its base URL, ending in `/`. */
    @Synchronized
    fun start(folder: File): String {
        stop()
        this.folder = folder.apply { mkdirs() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        this.server = server
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        println("log-service stand-in: $method $path ${exchange.requestHeaders.toSortedMap()}")
        val body = exchange.requestBody.readBytes()
        val policyMatch = policyPath.matchEntire(path)
        val callbackMatch = callbackPath.matchEntire(path)
        when {
            method == "POST" && policyMatch != null -> answerPolicy(exchange, policyMatch.groupValues[1], String(body))
            method == "PUT" && path.startsWith(STORAGE_PATH) -> store(exchange, path.removePrefix(STORAGE_PATH), body)
            method == "POST" && callbackMatch != null -> answerCallback(exchange, String(body))
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun answerPolicy(exchange: HttpExchange, appId: String, requestJson: String) {
        val fileExt = JsonParser.parseString(requestJson).asJsonObject.get("fileExt").asString
        val key = "$appId-${UUID.randomUUID()}.$fileExt"
        issuedKeys.add(key)
        val policy = LoggerUploadPolicy(
            vendor = 0,
            bucketName = BUCKET_NAME,
            callbackHost = baseUrl,
            callbackBody = GsonUtil.toJson(mapOf("object" to key)),
            callbackContentType = "application/json",
            preSignedUrl = "$baseUrl${STORAGE_PATH.removePrefix("/")}$key"
        )
        sendJson(exchange, 200, HttpBaseRes(code = 0, message = "success", data = policy))
    }

    private fun store(exchange: HttpExchange, key: String, body: ByteArray) {
        if (key !in issuedKeys) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        File(folder, key).writeBytes(body)
        exchange.sendResponseHeaders(200, -1)
    }

    private fun answerCallback(exchange: HttpExchange, callbackJson: String) {
        val key = JsonParser.parseString(callbackJson).asJsonObject.get("object")?.asString
        val stored = key?.takeIf { it in issuedKeys }?.let { File(folder, it) }
        if (stored == null || !stored.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val info = LoggerUploadCallbackInfo(bucket = BUCKET_NAME, `object` = key, size = stored.length().toString())
        sendJson(exchange, 200, HttpBaseRes(code = 0, message = "success", data = GsonUtil.toJson(info)))
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = GsonUtil.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
