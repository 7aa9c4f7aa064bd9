/*
 * Handles one message that MessageQueueManager hands over from its queue.
 */
package io.agora.core.common.message

interface IHandleMessage<T> {
    fun handleMessage(message: T)
}
