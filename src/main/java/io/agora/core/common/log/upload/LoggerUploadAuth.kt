package io.agora.core.common.log.upload

import io.agora.core.common.utils.Md5Util

internal object LoggerUploadAuth {
    /**
     * A null context or null source counts as FCR.
     */
    fun source(authContext: LoggerUploadAuthContext?): Int {
        return if (authContext?.source == LOGGER_UPLOAD_SOURCE_WHITEBOARD) {
            LOGGER_UPLOAD_SOURCE_WHITEBOARD
        } else {
            LOGGER_UPLOAD_SOURCE_FCR
        }
    }

    /**
     * Builds the upload request headers. For the whiteboard source it copies the context headers
     * minus reserved names, then adds ts and an MD5 sign of the body followed by ts. Otherwise it
     * copies all context headers and adds Authorization.
     */
    fun buildHeaders(
        authContext: LoggerUploadAuthContext?,
        dataRawBody: String,
    ): Map<String, String> {
        return if (source(authContext) == LOGGER_UPLOAD_SOURCE_WHITEBOARD) {
            val ts = authContext?.ts ?: System.currentTimeMillis().toString()
            HashMap<String, String>().apply {
                // Reserved names are dropped case-insensitively, so a context header cannot carry
                // Authorization, room or user fields, or a competing ts or sign.
                authContext?.headers?.forEach { (key, value) ->
                    if (!isBlockedHmacHeader(key)) {
                        put(key, value)
                    }
                }
                put("ts", ts)
                // With body "{}" and ts "123", sign is the MD5 of "{}123".
                put("sign", Md5Util.md5("$dataRawBody$ts"))
            }
        } else {
            HashMap<String, String>().apply {
                authContext?.headers?.let { putAll(it) }
                // Put after putAll, so it replaces a context header keyed exactly "Authorization".
                authContext?.authorization?.let { put("Authorization", it) }
            }
        }
    }

    private fun isBlockedHmacHeader(key: String): Boolean {
        return key.equals("Authorization", ignoreCase = true) ||
            key.equals("ts", ignoreCase = true) ||
            key.equals("sign", ignoreCase = true) ||
            key.equals("roomtoken", ignoreCase = true) ||
            key.equals("roomid", ignoreCase = true) ||
            key.equals("userid", ignoreCase = true)
    }
}
