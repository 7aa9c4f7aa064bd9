/*
 * Declares the logging contract: d, i, w and e levels, each with and without a module name, along
 * with object and throwable variants. It also has calls that record API parameters, messages and
 * returns together with their duration. Because it extends IFcrChangeLogMaxSize, every logger has
 * a changeMaxSize call that does nothing unless overridden.
 */
package io.agora.core.common.log

interface FcrLogger : IFcrChangeLogMaxSize {
    /**
     * 是否让App crash
     */
    var isCrashAppException: Boolean
    var isShowLog: Boolean

    fun d(message: String)
    fun d(moduleName: String?, message: String)

    fun i(message: String)
    fun i(moduleName: String?, message: String)

    fun i(obj: Any?)
    fun i(moduleName: String?, obj: Any?)

    fun w(message: String)
    fun w(moduleName: String?, message: String)

    fun e(message: String)
    fun e(moduleName: String?, message: String)

    fun e(obj: Any?)
    fun e(moduleName: String?, obj: Any?)

    fun e(message: String, tr: Throwable)
    fun e(moduleName: String?, message: String, tr: Throwable)
    fun iAPICallParameters(moduleName: String?, message: String)
    fun iAPICallMessage(moduleName: String?, message: String)
    fun iAPIReturn(moduleName: String?, duration: Long, returnMessage: String)
    fun eAPICallMessage(moduleName: String?, message: String)
    fun eAPIReturn(moduleName: String?, duration: Long, errorMessage: String)
}
