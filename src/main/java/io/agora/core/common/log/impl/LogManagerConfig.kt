/*
 * Holds the settings for file logging: the directory and tag given to the constructor, plus
 * mutable defaults of 512 KiB per file, at most five files, prefix "fcr-core", suffix "log" and
 * printing turned on.
 */
package io.agora.core.common.log.impl

import io.agora.core.common.log.LogConstants

/**
 * 文件日志管理者配置
 */

class LogManagerConfig {

    constructor(
        logFilePath: String,
        tag: String
    ) {
        this.logFilePath = logFilePath
        this.tag = tag
    }

    /**
     * 日志文件路径
     */
    var logFilePath:String

    /**
     * 日志标签标识
     */
    var tag: String

    /**
     * 单文件最大容量默认512kbyte
     */
    var logMaxFileSize: Long= LogConstants.DEFAULT_LOG_MAX_FILE_SIZE

    /**
     * 日志文件最大数量默认5个
     */
    var logMaxFileCount: Int = LogConstants.DEFAULT_LOG_MAX_FILE_COUNT

    /**
     * 日志文件名称前缀
     */
    var logFilePrefix: String ?= "fcr-core"

    /**
     * 日志文件名称后缀
     */
    var logFileSuffix: String = "log"

    /**
     * 总日志开关
     */
    var isPrintLog: Boolean =  true

}
