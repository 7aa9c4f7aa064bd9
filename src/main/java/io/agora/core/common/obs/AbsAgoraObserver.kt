/*
 * Keeps a list of observers with no duplicates and hands each one to a callback when an event is
 * sent.
 */
package io.agora.core.common.obs

import java.util.concurrent.CopyOnWriteArrayList

abstract class AbsAgoraObserver<T> : IAgoraObserver<T> {

    /**
     * Copy-on-write lets forEachObserver iterate a snapshot while observers are added or removed.
     */
    private val observers = CopyOnWriteArrayList<T>()

    /** 侦听器，事件列表 */
    override fun addObserver(observer: T?) {
        observer?.let {
            // Locking keeps the contains check and the add together, so two threads can't both add
            // the same observer.
            synchronized(this) {
                if (!observers.contains(it)) observers.add(it)
            }
        }
    }

    /** 移除的侦听器，事件移除 */
    override fun removeObserver(observer: T?) {
        observer?.let {
            synchronized(this) {
                if (observers.contains(it)) observers.remove(it)
            }
        }
    }

    override fun getObserver(): List<T> {
        return observers.toList()
    }

    /** 发出事件通知 */
    override fun forEachObserver(callback: ((observer: T) -> Unit)?) {
        for (observer in observers) {
            callback?.invoke(observer)
        }
    }

    /** 移除全部的侦听器，事件移除 */
    override fun deleteObservers() {
        observers.clear()
    }

    /** 释放，移除全部的侦听器，事件移除 */
    override fun release(callback: FcrCallback<Any>?) {
        observers.clear()
    }
}
