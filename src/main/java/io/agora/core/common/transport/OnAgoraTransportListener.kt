/*
 * Receives the events that AgoraTransportManager delivers to a registered listener.
 */
package io.agora.core.common.transport

interface OnAgoraTransportListener {
    fun onTransport(event: AgoraTransportEvent)
}
