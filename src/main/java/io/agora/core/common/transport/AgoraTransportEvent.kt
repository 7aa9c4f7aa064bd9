/*
 * Carries an event id plus optional integer, boolean and text arguments.
 */
package io.agora.core.common.transport

class AgoraTransportEvent(
    var eventId: AgoraTransportEventId
) {
    var arg1: Int? = null
    var arg2: Boolean? = null
    var extra: String? = null
}
