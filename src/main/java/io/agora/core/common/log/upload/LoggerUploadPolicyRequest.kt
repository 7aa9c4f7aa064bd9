/*
 * Request body for a log upload policy. Only tag is required; the defaults describe a zip file and
 * the Android device, with source 1.
 */
package io.agora.core.common.log.upload

import android.os.Build

data class LoggerUploadPolicyRequest(
    var tag: Any,
    var appId: String = "",
    var appVersion: String = "3.11.1-rc.1",
    var contentType: String = LOGGER_UPLOAD_CONTENT_TYPE,
    var deviceName: String = Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE,
    var deviceVersion: String = Build.VERSION.SDK_INT.toString(),
    var fileExt: String = "zip",
    var platform: String? = "Android",
    var source: Int = LOGGER_UPLOAD_SOURCE_FCR
)
