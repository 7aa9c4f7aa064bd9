/*
 * Adapts LogFileSave to XLog's Printer interface: each line is stamped with the current time from
 * SafeDateFormatter, joined as "time|msg" and queued for an asynchronous file write, with level
 * and tag ignored; size-limit changes are forwarded unchanged.
 */
package io.agora.core.common.log.impl.xlog

import com.elvishew.xlog.printer.Printer
import io.agora.core.common.log.IFcrChangeLogMaxSize
import io.agora.core.common.log.impl.LogManagerConfig
import io.agora.core.common.log.utils.SafeDateFormatter
import java.util.Date

/**
 * 文件日志打印机
 */
class LogFilePrinter(
    config: LogManagerConfig
) : Printer, IFcrChangeLogMaxSize {

    private var logFileSave: LogFileSave = LogFileSave(config)

    override fun println(logLevel: Int, tag: String?, msg: String?) {
        //构建日志信息的时间
        val time: String = SafeDateFormatter.format(Date())
        //构建完整的日志信息
        val logMessage = "$time|$msg"
        //写入日志文件
        logFileSave.writeLogAsync(logMessage)
    }

    override fun changeMaxSize(maxSize: Long?) {
        logFileSave.changeMaxSize(maxSize)
    }
}
