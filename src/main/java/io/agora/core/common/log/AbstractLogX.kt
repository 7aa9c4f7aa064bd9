/*
 * Forwards every FcrLogger call to a delegate that init creates. init must therefore run before
 * any logging, path query or crash-flag access, or the lateinit fields throw. init builds a log
 * directory under the app's OBB dir, or its files dir when that is null, then adds FcrCore and a
 * subdirectory, and hands this path with the module name to FcrLogXImpl. isShowLog is kept here
 * rather than passed to the delegate.
 */
package io.agora.core.common.log

import android.content.Context
import io.agora.core.common.log.impl.xlog.FcrLogXImpl
import java.io.File

abstract class AbstractLogX : FcrLogger {
    protected lateinit var logger: FcrLogger
    private lateinit var logParentPath: String

    override var isShowLog: Boolean = true

    /**
     * Calling init again replaces both the delegate and the stored path.
     */
    fun init(
        context: Context,
        moduleName: String,
        subDirection: String = "logs"
    ) {
        // With the default subdirectory, the path ends in FcrCore/logs under that base dir.
        logParentPath = context.obbDir?.absolutePath ?: context.filesDir.absolutePath
        logParentPath += File.separator + "FcrCore" + File.separator + subDirection
        // logX 目前使用的是 xlog 库
        logger = FcrLogXImpl(logParentPath, moduleName)
    }

    fun getLogPath(): String {
        return logParentPath
    }

    /**
     * Reads and writes of this flag go to the current delegate, so init must have run.
     */
    override var isCrashAppException: Boolean
        get() = logger.isCrashAppException
        set(value) {
            logger.isCrashAppException = value
        }

    override fun d(message: String) {
        logger.d(message)
    }

    override fun d(moduleName: String?, message: String) {
        logger.d(moduleName, message)
    }

    override fun i(message: String) {
        logger.i(message)
    }

    override fun i(moduleName: String?, message: String) {
        logger.i(moduleName, message)
    }

    override fun i(obj: Any?) {
        logger.i(obj)
    }

    override fun i(moduleName: String?, obj: Any?) {
        logger.i(moduleName, obj)
    }

    override fun w(message: String) {
        logger.w(message)
    }

    override fun w(moduleName: String?, message: String) {
        logger.w(moduleName, message)
    }

    override fun e(message: String) {
        logger.e(message)
    }

    override fun e(moduleName: String?, message: String) {
        logger.e(moduleName, message)
    }

    override fun e(obj: Any?) {
        logger.e(obj)
    }

    override fun e(moduleName: String?, obj: Any?) {
        logger.e(moduleName, obj)
    }

    override fun e(message: String, tr: Throwable) {
        logger.e(message, tr)
    }

    override fun e(moduleName: String?, message: String, tr: Throwable) {
        logger.e(moduleName, message, tr)
    }

    override fun iAPICallParameters(moduleName: String?, message: String) {
        logger.iAPICallParameters(moduleName, message)
    }

    override fun iAPICallMessage(moduleName: String?, message: String) {
        logger.iAPICallMessage(moduleName, message)
    }

    override fun iAPIReturn(moduleName: String?, duration: Long, returnMessage: String) {
        logger.iAPIReturn(moduleName, duration, returnMessage)
    }

    override fun eAPICallMessage(moduleName: String?, message: String) {
        logger.eAPICallMessage(moduleName, message)
    }

    override fun eAPIReturn(moduleName: String?, duration: Long, errorMessage: String) {
        logger.eAPIReturn(moduleName, duration, errorMessage)
    }

    /**
     * A null maxSize is passed through unchanged, and the delegate decides what it means.
     */
    override fun changeMaxSize(maxSize: Long?) {
        logger.changeMaxSize(maxSize)
    }
}
