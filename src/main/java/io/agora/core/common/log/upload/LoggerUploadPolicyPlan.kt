/*
 * Carries one planner result: the request, its JSON body, auth headers, target host and whiteboard
 * flag.
 */
package io.agora.core.common.log.upload

internal data class LoggerUploadPolicyPlan(
    val request: LoggerUploadPolicyRequest,
    val dataRawBody: String,
    val authHeaders: Map<String, String>,
    val policyHost: String,
    val isWhiteboard: Boolean
)
