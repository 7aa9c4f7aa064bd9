/*
 * Contract for a log manager over a logger of type T: five level methods taking a message and
 * format args, caller-info formatting, and inherited max-size changes.
 */
package io.agora.core.common.log.manager

import io.agora.core.common.log.IFcrChangeLogMaxSize

internal interface ILogManager<T> : IFcrChangeLogMaxSize {
    fun getLogger(): T
    /**
     * level is one of the XLog LogLevel values passed by the level methods.
     */
    fun concatCallerInfo(msg: String, level: Int): String
    fun d(inputMsg: String, vararg args: Any)
    fun i(inputMsg: String, vararg args: Any)
    fun v(inputMsg: String, vararg args: Any)
    fun w(inputMsg: String, vararg args: Any)
    fun e(inputMsg: String, vararg args: Any)
}
