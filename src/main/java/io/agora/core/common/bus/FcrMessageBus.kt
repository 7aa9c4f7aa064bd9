/*
 * Provides named message buses that live for the whole process. The companion keeps one
 * FcrInnerMessageBus per id plus a default one, and each bus maps a message id to its observers.
 * post calls the observers of the message's id directly on the caller's thread. postAll calls
 * every observer of that bus, but only when the message carries POST_ALL_MESSAGE_ID.
 */
package io.agora.core.common.bus

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FcrMessageBus {
    class FcrInnerMessageBus {
        val POST_ALL_MESSAGE_ID = "io.agora.core.common.bus.all"
        private val map = ConcurrentHashMap<String, MutableList<FcrMessageObserver>>()

        fun addObserver(messageId: String, listener: FcrMessageObserver) {
            map.getOrPut(messageId) { CopyOnWriteArrayList() }.add(listener)
        }

        fun removeObserver(messageId: String, listener: FcrMessageObserver) {
            map[messageId]?.remove(listener)
        }

        fun post(message: FcrMessage) {
            map[message.messageId]?.forEach {
                it.onReceive(message)
            }
        }

        fun postAll(message: FcrMessage) {
            if (POST_ALL_MESSAGE_ID == message.messageId) {
                map.values.flatten().forEach {
                    it.onReceive(message)
                }
            }
        }

        fun clear() {
            map.clear()
        }
    }

    companion object {
        private const val ALL_ID = "io.agora.core.common.bus.allbus"
        private val map = ConcurrentHashMap<String, FcrInnerMessageBus>().apply {
            put(ALL_ID, FcrInnerMessageBus())
        }

        /**
         * An unknown id creates and stores a new bus, so later calls with the same id get that
         * same instance.
         */
        operator fun get(id: String): FcrInnerMessageBus = map.getOrPut(id) { FcrInnerMessageBus() }

        fun getDefault(): FcrInnerMessageBus = map[ALL_ID]!!
    }

}
