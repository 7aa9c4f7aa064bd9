/*
 * Holds a thread-safe list of messages and, once started, passes every queued message to
 * handleMessage once a second on a single scheduler thread. run does not remove what it handles,
 * so a message is handled again each tick until removeMessage drops it. An empty list shuts the
 * scheduler down, and a later start creates a new one.
 */
package io.agora.core.common.message

import io.agora.core.common.log.LogX
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * 缓存消息队列，启动后每秒将队列中的消息逐条交给 handleMessage 处理，队列为空时自动停止
 */
abstract class MessageQueueManager<T> : IHandleMessage<T> {

    private var scheduler: ScheduledExecutorService? = null

    private val list = CopyOnWriteArrayList<T>()

    fun run() {
        try {
            // 关闭当前的后面队列
            if (list.isEmpty()) {
                stop()
            }

            //执行
            for (message in list) {
                LogX.i(TAG, "handleMessage : $message")
                handleMessage(message)
            }
        } catch (e: Exception) {
        }
    }

    fun addMessage(message: T) {
        list.add(message)
    }

    fun removeMessage(message: T) {
        list.remove(message)
    }

    fun getMessageQueue(): MutableList<T> {
        return list
    }

    /** 启动 */
    fun start() {
        // A second start while the scheduler is running is ignored, so only one repeating task
        // exists.
        if (this.scheduler == null) {
            this.scheduler = Executors.newScheduledThreadPool(1)
            this.scheduler?.scheduleAtFixedRate({ run() }, 0, 1, TimeUnit.SECONDS)
        }
    }

    /** 停止 */
    fun stop() {
        scheduler?.shutdownNow()
        scheduler = null
    }

    /** 结束任务并释放内存 */
    fun release() {
        list.clear()
        stop()
    }

    protected val TAG = "MessageQueue"
}
