/*
 * Supplies a LoggerUploadService bound to a given callback host and source value.
 */
package io.agora.core.common.log.upload

/** @suppress */
interface LoggerUploadServiceProvider {
    fun getService(callbackHost: String, source: Int): LoggerUploadService
}
