/*
 * Callback that a bus calls for each message delivered to it.
 */
package io.agora.core.common.bus

interface FcrMessageObserver {
    fun onReceive(data: FcrMessage)
}
