/*
 * Holds default log file limits, where 524288 bytes equals 512 × 1024.
 */
package io.agora.core.common.log

object LogConstants {
    /**
     * 日志文件默认最大，512KB
     */
    const val DEFAULT_LOG_MAX_FILE_SIZE = 524288L

    /**
     * 日志文件默认最大个数，5个
     */
    const val DEFAULT_LOG_MAX_FILE_COUNT = 5

}
