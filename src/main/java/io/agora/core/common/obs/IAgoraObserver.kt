/*
 * Defines how observers of type T are registered, listed, notified and cleared. deleteObservers
 * does nothing unless overridden, and the callback passed to release defaults to null.
 */
package io.agora.core.common.obs

interface IAgoraObserver<T> {

    /**
     * 设置侦听器，事件列表
     */
    fun addObserver(observer: T?)

    /**
     * 移除侦听器，事件移除
     */
    fun removeObserver(observer: T?)

    /**
     * 获取侦听器，事件列表
     */
    fun getObserver(): List<T>

    /**
     * 发出事件通知
     */
    fun forEachObserver(callback: ((T) -> Unit)?)

    /**
     * 释放所有的侦听器，事件移除
     */
    fun deleteObservers() {}

    /**
     * 释放所有的侦听器，事件移除
     */
    fun release(callback: FcrCallback<Any>? = null)
}
