package io.agora.core.common.error

/**
 * @Description Fcr错误异常
 */
class AgoraErrorException(val data: AgoraRteError) : Exception(data.message)
