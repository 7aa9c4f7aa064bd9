/*
 * Picks the upload service by source. The whiteboard source uses the request manager's whiteboard
 * service; every other source value uses its default service, both bound to LoggerUploadService at
 * callbackHost.
 */
package io.agora.core.common.log.upload

internal object DefaultLoggerUploadServiceProvider : LoggerUploadServiceProvider {
    override fun getService(callbackHost: String, source: Int): LoggerUploadService {
        return if (source == LOGGER_UPLOAD_SOURCE_WHITEBOARD) {
            LoggerUploadRequestManager.getWhiteboardService(
                callbackHost,
                LoggerUploadService::class.java
            )
        } else {
            LoggerUploadRequestManager.getService(
                callbackHost,
                LoggerUploadService::class.java
            )
        }
    }
}
