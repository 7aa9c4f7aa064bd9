/*
 * Keeps one process-wide map of HTTP header names to values that callers fill, read and clear. It
 * is backed by a ConcurrentHashMap so that writes from several threads don't corrupt it, and it
 * also formats an auth token string.
 */
package io.agora.core.common.http.interceptor

import java.util.concurrent.ConcurrentHashMap

object FcrHttpHeaderManager {
    private val headers =
        ConcurrentHashMap<String, String>()

    const val HEADER_TOKEN007 = "Authorization"
    const val HEADER_TOKEN = "token"
    const val HEADER_X_AGORA_TOKEN = "x-agora-token"
    const val HEADER_X_AGORA_UID = "x-agora-uid"

    var isWriteHTTPToFile: Boolean = false

    /**
     * Wraps the token in quotes after a fixed prefix, so abc gives agora token="abc".
     */
    fun getToken(token: String): String {
        return "agora token=\"$token\""
    }

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }

    /**
     * Existing keys are overwritten, and keys that are not in headerMap are kept.
     */
    fun setAllHeader(headerMap: Map<String, String>) {
        for ((key, value) in headerMap) {
            addHeader(key, value)
        }
    }

    /**
     * Returns the live map, not a copy, so a caller's changes reach every later reader.
     */
    fun getAllHeader(): ConcurrentHashMap<String, String> {
        return headers;
    }

    fun clear() {
        headers.clear()
    }
}
