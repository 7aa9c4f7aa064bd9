/*
 * Holds optional string fields describing an uploaded file, all of which default to null.
 */
package io.agora.core.common.log.upload

data class LoggerUploadCallbackInfo(
    var filename: String? = null,
    var bucket: String? = null,
    var `object`: String? = null,
    var size: String? = null,
    var mimeType: String? = null,
    var height: String? = null,
    var width: String? = null
)
