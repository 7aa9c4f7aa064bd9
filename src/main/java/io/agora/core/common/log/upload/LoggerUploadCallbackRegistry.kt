/*
 * Keeps pending upload callbacks keyed by id in a concurrent map. Each callback is removed as it
 * fires, so it is notified at most once, and later notifications for that id do nothing.
 */
package io.agora.core.common.log.upload

import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.obs.AgoraCallback
import java.util.concurrent.ConcurrentHashMap

object LoggerUploadCallbackRegistry {
    private val callbacks = ConcurrentHashMap<String, AgoraCallback<String>>()

    fun register(id: String, callback: AgoraCallback<String>?) {
        if (callback == null) return
        // Registering again with the same id replaces the earlier callback.
        callbacks[id] = callback
    }

    fun notifySuccess(id: String?, result: String?) {
        if (id == null) return
        callbacks.remove(id)?.onSuccess(result)
    }

    fun notifyFailure(id: String?, error: AgoraRteError) {
        if (id == null) return
        callbacks.remove(id)?.onFailure(error)
    }

    internal fun hasCallbackForTest(id: String): Boolean {
        return callbacks.containsKey(id)
    }
}
