/*
 * Builds the plan for one upload policy request. The auth context selects the source, the source
 * decides how the tag is shaped, and the request is then serialized to JSON. That JSON string is
 * what buildHeaders receives, so every request field must be set before serializing. Without an
 * auth context, logHostUrl serves as the policy host.
 */
package io.agora.core.common.log.upload

import io.agora.core.common.utils.GsonUtil

internal object LoggerUploadPolicyPlanner {
    fun build(
        tag: Any,
        appId: String,
        appVersion: String,
        logHostUrl: String,
        authContext: LoggerUploadAuthContext?
    ): LoggerUploadPolicyPlan {
        val source = LoggerUploadAuth.source(authContext)
        val request =
            LoggerUploadPolicyRequest(tag = buildPolicyTag(tag, source))
        request.appId = appId
        request.appVersion = appVersion
        request.source = source
        val dataRawBody = GsonUtil.toJson(request)
        val authHeaders = LoggerUploadAuth.buildHeaders(authContext, dataRawBody)
        // An auth context whose policyHost is null also falls back to logHostUrl.
        val policyHost = authContext?.policyHost ?: logHostUrl
        return LoggerUploadPolicyPlan(
            request = request,
            dataRawBody = dataRawBody,
            authHeaders = authHeaders,
            policyHost = policyHost,
            isWhiteboard = source == LOGGER_UPLOAD_SOURCE_WHITEBOARD
        )
    }

    // Whiteboard uploads only carry the user and room ids in their tag
    private fun buildPolicyTag(tag: Any, source: Int): Any {
        if (source != LOGGER_UPLOAD_SOURCE_WHITEBOARD) {
            return tag
        }

        // For a whiteboard source, a tag that is not a map becomes an empty map, not the raw tag.
        if (tag !is Map<*, *>) {
            return emptyMap<Any, Any>()
        }

        val whiteboardTag = HashMap<Any, Any>()
        // Null or absent ids are left out, so a map with only roomUuid yields a single-entry map.
        tag["userUuid"]?.let { whiteboardTag["userUuid"] = it }
        tag["roomUuid"]?.let { whiteboardTag["roomUuid"] = it }
        return whiteboardTag
    }
}
