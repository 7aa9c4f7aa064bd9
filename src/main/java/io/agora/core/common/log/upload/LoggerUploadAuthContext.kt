/*
 * Mutable input for upload auth; source defaults to FCR and every other field defaults to null.
 */
package io.agora.core.common.log.upload

data class LoggerUploadAuthContext(
    var source: Int? = LOGGER_UPLOAD_SOURCE_FCR,
    var policyHost: String? = null,
    var authorization: String? = null,
    var ts: String? = null,
    var roomId: String? = null,
    var roomToken: String? = null,
    var userId: String? = null,
    var headers: Map<String, String>? = null,
)
