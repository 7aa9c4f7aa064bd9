package io.agora.core.common.error

/**
 * @Description 错误对象
 *
 */
data class AgoraRteError(
    var code: Int = -1,
    var message: String? = "",
    var httpCode: Int? = null
)
