/*
 * Routes transport events through one process-wide map from event id to listener. notify delivers
 * an event only to the listener registered for its own id. notifyEveryBody gives the event to
 * every registered listener.
 */
package io.agora.core.common.transport

class AgoraTransportManager {

    companion object {

        val map: MutableMap<AgoraTransportEventId, OnAgoraTransportListener> = mutableMapOf()

        /**
         * 注册组件传输监听
         * @param eventId 事件id
         * @param listener 监听
         */
        fun addListener(eventId: AgoraTransportEventId, listener: OnAgoraTransportListener) {
            // Registering a second listener for the same id replaces the first.
            map[eventId] = listener
        }

        /**
         * 解除传输监听
         * @param eventId 事件id
         */
        fun removeListener(eventId: AgoraTransportEventId) {
            map.remove(eventId)
        }

        /**
         * 向事件id对应的监听发送消息
         * @param event 事件
         */
        fun notify(event: AgoraTransportEvent) {
            // Keys are unique, so at most one listener gets the event, and nothing happens when
            // none is registered.
            for (item in map) {
                if (event.eventId == item.key) {
                    item.value.onTransport(event)
                    break
                }
            }
        }

        /**
         * 消息广播
         * @param event 事件
         */
        fun notifyEveryBody(event: AgoraTransportEvent) {
            // A copy is walked, so a listener may add or remove listeners while it hears the event.
            for (item in map.toMap()) {
                item.value.onTransport(event)
            }
        }

        /**
         * 清除全部监听
         */
        fun clear() {
            map.clear()
        }
    }
}
