/*
 * Implements FcrLogger on top of an XLog Logger, which it gets from a log manager built from a
 * LogManagerConfig. That config's directory is logDir, and both its tag and its file prefix are
 * moduleName. Each level method checks the showLog switch, adds the module name through
 * buildMessage, passes the text through the manager's concatCallerInfo and hands the result to the
 * matching Logger level. Overloads without a module name delegate with null, and object overloads
 * first serialize the value with GsonUtil. Any exception from the Logger call is printed and
 * swallowed, so logging never passes an error back to the caller.
 */
package io.agora.core.common.log.impl.xlog

import android.text.TextUtils
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.Logger
import io.agora.core.common.log.FcrLogger
import io.agora.core.common.log.impl.LogManagerConfig
import io.agora.core.common.log.manager.ILogManager
import io.agora.core.common.log.manager.XLogBuilder
import io.agora.core.common.utils.GsonUtil

/**
 * 基于 XLog 的日志实现
 */
class FcrLogXImpl(logDir: String, moduleName: String) : FcrLogger {

    private val mLogManager: ILogManager<Logger>
    private val logger: Logger

    /**
     * When false, every logging method returns before writing anything; the API-call variants only
     * build their wrapper string first.
     */
    private var showLog: Boolean = true
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private var crashAppException = true

    /**
     * The config's prefix defaults to a fixed value, so it is overwritten with moduleName to name
     * files after the module; the manager must be built before getLogger is called on it.
     */
    init {
        val config = LogManagerConfig(logDir, moduleName)
        config.logFilePrefix = moduleName
        mLogManager = XLogBuilder().build(config)
        logger = mLogManager.getLogger()
    }

    override var isShowLog: Boolean
        get() = showLog
        set(showLog) {
            this.showLog = showLog
        }

    override var isCrashAppException: Boolean
        get() = crashAppException
        set(crash) {
            this.crashAppException = crash
        }

    override fun d(message: String) {
        d(null, message)
    }

    override fun d(moduleName: String?, message: String) {
        if (!isShowLog) {
            return
        }
        val msg = mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.DEBUG);
        try {
            logger.d(msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun iAPICallParameters(moduleName: String?, message: String) {
        val message = "[API Call][parameters:{$message}]"
        if (!isShowLog) {
            return
        }
        try {
            logger.i(mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.INFO))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun iAPICallMessage(moduleName: String?, message: String) {
        val message = "[API Call][message:{$message}]"
        if (!isShowLog) {
            return
        }
        try {
            logger.i(mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.INFO))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun iAPIReturn(moduleName: String?, duration: Long, returnMessage: String) {
        // Example: moduleName "Room", duration 120 and returnMessage "ok" log "[Room] [API
        // Return][duration:120][message:{return:{ok}}]" at info level.
        val message = "[API Return][duration:$duration][message:{return:{$returnMessage}}]"

        if (!isShowLog) {
            return
        }
        try {
            logger.i(mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.INFO))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun eAPICallMessage(moduleName: String?, message: String) {
        val message = "[API Call][message:{$message}]"
        if (!isShowLog) {
            return
        }
        try {
            logger.e(mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.ERROR))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun eAPIReturn(moduleName: String?, duration: Long, errorMessage: String) {
        // Same shape as iAPIReturn, but logged at error level with the text under an error key.
        val message = "[API Return][duration:$duration][message:{error:{$errorMessage}}]"
        if (!isShowLog) {
            return
        }
        try {
            logger.e(mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.ERROR))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun i(message: String) {
        i(null, message)
    }

    override fun i(obj: Any?) {
        // A null object is replaced by the string "null" before serialization, so GsonUtil never
        // receives null.
        val message = GsonUtil.parseToString(obj ?: "null")
        i(null, message)
    }

    override fun i(moduleName: String?, obj: Any?) {
        val message = GsonUtil.parseToString(obj ?: "null")
        i(moduleName, message)
    }

    override fun i(moduleName: String?, message: String) {
        if (!isShowLog) {
            return
        }
        val msg = mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.INFO);
        try {
            logger.i(msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun w(message: String) {
        w(null, message)
    }

    override fun w(moduleName: String?, message: String) {
        if (!isShowLog) {
            return
        }
        val msg = mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.WARN);
        try {
            logger.w(msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun e(message: String) {
        e(null, message)
    }

    override fun e(moduleName: String?, message: String) {
        if (!isShowLog) {
            return
        }
        val msg = mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.ERROR);
        try {
            logger.e(msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun e(obj: Any?) {
        val message = GsonUtil.parseToString(obj ?: "null")
        e(null, message)
    }

    override fun e(moduleName: String?, obj: Any?) {
        val message = GsonUtil.parseToString(obj ?: "null")
        e(moduleName, message)
    }

    /**
     * Unlike the other overloads, this one skips buildMessage, so the text carries no module
     * prefix; the throwable goes to Logger.e together with the message.
     */
    override fun e(message: String, tr: Throwable) {
        if (!isShowLog) {
            return
        }
        val msg = mLogManager.concatCallerInfo(message, LogLevel.ERROR);
        try {
            logger.e(msg, tr)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun e(moduleName: String?, message: String, tr: Throwable) {
        if (!isShowLog) {
            return
        }
        val concatMessage = mLogManager.concatCallerInfo(buildMessage(moduleName, message), LogLevel.ERROR)
        try {
            logger.e(concatMessage, tr)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one leaves the message unchanged;
     * otherwise "room" and "joined" give "[room] joined".
     */
    private fun buildMessage(moduleName: String?, message: String): String {
        return if (TextUtils.isEmpty(moduleName)) message else "[$moduleName] $message"
    }

    /**
     * Forwards the new limit to the log manager, which decides how to handle null.
     */
    override fun changeMaxSize(maxSize: Long?) {
        mLogManager.changeMaxSize(maxSize)
    }

}
