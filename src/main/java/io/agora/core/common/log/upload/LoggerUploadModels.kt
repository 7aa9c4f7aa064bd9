/*
 * Shared constants for the upload source identifiers and the zip content type.
 */
package io.agora.core.common.log.upload

const val LOGGER_UPLOAD_SOURCE_FCR: Int = 1
const val LOGGER_UPLOAD_SOURCE_WHITEBOARD: Int = 2
const val LOGGER_UPLOAD_CONTENT_TYPE: String = "application/zip"
