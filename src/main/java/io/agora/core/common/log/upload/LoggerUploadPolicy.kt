/*
 * Mutable holder for a log upload policy: vendor code, bucket name, callback host, body, content
 * type and pre-signed URL.
 */
package io.agora.core.common.log.upload

data class LoggerUploadPolicy(var vendor: Int,
                              var bucketName: String,
                              var callbackHost: String,
                              var callbackBody: String,
                              var callbackContentType: String,
                              var preSignedUrl: String)
