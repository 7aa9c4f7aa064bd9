/*
 * Implements the log manager on top of the XLog library. Each level method first builds a prefix
 * with the caller's file, line and method, the thread name and the level name. It then runs the
 * text through CheckUtil and forwards it to one XLog Logger, which is built lazily. Building that
 * logger initializes XLog globally with the file printer and a console printer. The file printer
 * also receives max-size changes.
 */
package io.agora.core.common.log.impl.xlog

import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import io.agora.core.common.log.CheckUtil
import io.agora.core.common.log.impl.LogManagerConfig
import io.agora.core.common.log.manager.ILogManager

internal class LogManagerImplXLog(
    internal val config: LogManagerConfig,
) : ILogManager<Logger> {

    /**
     * Shared with the XLog setup below, so changeMaxSize affects the same printer that writes the
     * log files.
     */
    private val logFilePrinter = LogFilePrinter(config)
    /**
     * Runs once, on the first getLogger call after construction, so logLevel, declared below, is
     * already set when it is read here.
     */
    private val mLogger: Logger by lazy {
        val xLogConfiguration = LogConfiguration.Builder()
            .logLevel(logLevel)
            .build()

        // XLog.init is global: every message goes to the file printer first, then to the console
        // printer.
        XLog.init(xLogConfiguration, logFilePrinter,
            object : AndroidPrinter() {
                override fun println(logLevel: Int, tag: String?, msg: String?) {
                    // Only console output is gated by isPrintLog; the file printer still receives
                    // every message.
                    if (config.isPrintLog) {
                        super.println(logLevel, tag, msg)
                    }
                }
            })
        XLog.tag(config.tag).build()
    }

    /**
     * 打印级别
     */
    private var logLevel: Int = Int.MIN_VALUE

    private val checkUtil = CheckUtil()

    @Suppress("KDocMissingDocumentation")
    override fun v(inputMsg: String, vararg args: Any) {
        // Called from inside the level method so the stack walk still finds the AbstractLogX.kt
        // frame above this one.
        var msg = concatCallerInfo(inputMsg, LogLevel.VERBOSE);
        // The checked text replaces msg, and args are still passed on for XLog to format.
        msg = checkUtil.check(msg, *args)
        // Logging errors are printed and swallowed, so a failed log call never throws into the
        // caller.
        try {
            getLogger().v(msg, *args)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 打印 DEBUG 级别日志
     */
    @Suppress("KDocMissingDocumentation")
    override fun d(inputMsg: String, vararg args: Any) {
        var msg = concatCallerInfo(inputMsg, LogLevel.DEBUG);
        msg = checkUtil.check(msg, *args)
        try {
            getLogger().d(msg, *args)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 打印 INFO 级别日志
     */
    @Suppress("KDocMissingDocumentation")
    override fun i(inputMsg: String, vararg args: Any) {
        var msg = concatCallerInfo(inputMsg, LogLevel.INFO);
        msg = checkUtil.check(msg, *args)
        try {
            getLogger().i(msg, *args)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 打印Warn级别的日志
     * @param inputMsg
     */
    @Suppress("KDocMissingDocumentation")
    override fun w(inputMsg: String, vararg args: Any) {
        var msg = concatCallerInfo(inputMsg, LogLevel.WARN);
        msg = checkUtil.check(msg, *args)
        try {
            getLogger().w(msg, *args)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 打印 ERROR 级别日志
     */
    @Suppress("KDocMissingDocumentation")
    override fun e(inputMsg: String, vararg args: Any) {
        var msg = concatCallerInfo(inputMsg, LogLevel.ERROR);
        msg = checkUtil.check(msg, *args)
        try {
            getLogger().e(msg, *args)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取logger
     */
    override fun getLogger(): Logger {
        return mLogger
    }

    private companion object {
        /**
         * 获取自动跳转日志信息
         * @return stackTraceElement
         */
        val autoJumpLogInfos: StackTraceElement
            get() {
                // Returns the frame just after the first AbstractLogX.kt frame. For example, if
                // index 5 is AbstractLogX.kt and index 6 is Foo.kt, Foo.kt's frame is used. With
                // no match, or a match in the last frame, it falls back to an empty element with
                // line -1.
                val elements = Thread.currentThread().stackTrace
                for ((index, element) in elements.withIndex()) {
                    // the frame right after the first AbstractLogX.kt frame is the caller
                    if (element.fileName == "AbstractLogX.kt" && index + 1 < elements.size) {
                        return elements[index + 1]
                    }
                }
                return StackTraceElement("", "", "", -1)
            }
    }

    /**
     * 拼接调用者信息
     * @param msg
     * @return 拼接后的信息
     */
    override fun concatCallerInfo(msg: String, level: Int): String {
        val stackTraceElement = autoJumpLogInfos
        val sb = StringBuilder()
        return try {
            with(stackTraceElement) {
                sb.append("$fileName:$lineNumber $methodName()").append(" ")
                    .append("[").append(Thread.currentThread().name).append("]")
                    .append(" ").append(LogLevel.getLevelName(level)).append(" ").append(msg)
                sb.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If formatting fails, the message is logged without the caller prefix.
            msg
        }
    }

    override fun changeMaxSize(maxSize: Long?) {
        logFilePrinter.changeMaxSize(maxSize)
    }
}
