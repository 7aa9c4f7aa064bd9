/*
 * Checks how named FcrMessageBus instances and AgoraTransportManager route deliveries. A message
 * or event reaches only the listeners of its id, unless it is posted to everybody. Removal and
 * clear take effect for the next delivery. A listener that removes itself during delivery does not
 * cut off the ones after it. Every assertion runs straight after post or notify, so each delivery
 * is expected to finish before the call returns. AgoraTransportManager is a shared object, so the
 * tests that use it clear it first and last.
 */
package io.agora.core.common.bus

import io.agora.core.common.transport.AgoraTransportEvent
import io.agora.core.common.transport.AgoraTransportEventId
import io.agora.core.common.transport.AgoraTransportManager
import io.agora.core.common.transport.OnAgoraTransportListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BusAndTransportTest {

    /**
     * Records the dataStr of each message in arrival order.
     */
    private class Received : FcrMessageObserver {
        val messages = ArrayList<String?>()
        override fun onReceive(data: FcrMessage) {
            messages.add(data.dataStr)
        }
    }

    /**
     * Records the extra of each event in arrival order.
     */
    private class Heard : OnAgoraTransportListener {
        val events = ArrayList<String?>()
        override fun onTransport(event: AgoraTransportEvent) {
            events.add(event.extra)
        }
    }

    /**
     * extra is set after construction.
     */
    private fun event(id: AgoraTransportEventId, extra: String) = AgoraTransportEvent(id).apply { this.extra = extra }

    @Test
    fun messageBusDeliversToTheObserversOfTheMessageId() {
        val bus = FcrMessageBus["room"]
        // Indexing by the same name yields the same bus instance.
        assertSame(bus, FcrMessageBus["room"])
        val observer = Received()
        bus.addObserver("joined", observer)
        bus.post(FcrMessage("joined", "r1"))
        // No observer is registered for "left", so nothing is recorded.
        bus.post(FcrMessage("left", "r1"))
        bus.removeObserver("joined", observer)
        // After removal, r2 does not reach the observer.
        bus.post(FcrMessage("joined", "r2"))
        // The default bus is separate from the "room" bus, so the observer gets r3 only through
        // this new registration.
        FcrMessageBus.getDefault().addObserver("joined", observer)
        FcrMessageBus.getDefault().post(FcrMessage("joined", "r3"))
        FcrMessageBus.getDefault().clear()
        // clear dropped every observer, so r4 is lost, which leaves exactly r1 and r3.
        FcrMessageBus.getDefault().post(FcrMessage("joined", "r4"))
        assertEquals(listOf("r1", "r3"), observer.messages)
    }

    @Test
    fun postAllReachesEveryObserverOnlyForItsOwnId() {
        val bus = FcrMessageBus["all"]
        val first = Received()
        val second = Received()
        bus.addObserver("a", first)
        bus.addObserver("b", second)
        // postAll with an ordinary id reaches nobody, not even the observer of "a".
        bus.postAll(FcrMessage("a", "ignored"))
        // With POST_ALL_MESSAGE_ID, postAll reaches the observers of both "a" and "b".
        bus.postAll(FcrMessage(bus.POST_ALL_MESSAGE_ID, "everyone"))
        assertEquals(listOf("everyone"), first.messages)
        assertEquals(listOf("everyone"), second.messages)
    }

    @Test
    fun transportEventsReachTheListenerOfTheirIdOrEverybody() {
        AgoraTransportManager.clear()
        val selector = Heard()
        val polling = Heard()
        AgoraTransportManager.addListener(AgoraTransportEventId.EVENT_ID_TOOL_SELECTOR, selector)
        AgoraTransportManager.addListener(AgoraTransportEventId.EVENT_ID_TOOL_POLLING, polling)
        AgoraTransportManager.notify(event(AgoraTransportEventId.EVENT_ID_TOOL_SELECTOR, "pen"))
        // notifyEveryBody reaches both listeners whatever id they registered under.
        AgoraTransportManager.notifyEveryBody(event(AgoraTransportEventId.EVENT_ID_ALL, "all"))
        AgoraTransportManager.removeListener(AgoraTransportEventId.EVENT_ID_TOOL_POLLING)
        // The polling listener was removed, so "vote" is never heard.
        AgoraTransportManager.notify(event(AgoraTransportEventId.EVENT_ID_TOOL_POLLING, "vote"))
        AgoraTransportManager.clear()
        // After clear, "late" reaches no one, so each listener's list is the same as before this
        // call.
        AgoraTransportManager.notifyEveryBody(event(AgoraTransportEventId.EVENT_ID_ALL, "late"))
        assertEquals(listOf("pen", "all"), selector.events)
        assertEquals(listOf("all"), polling.events)
    }

    @Test
    fun aListenerThatLeavesDuringDeliveryDoesNotStopTheOthers() {
        val bus = FcrMessageBus["leaving"]
        // Registered first, this observer removes itself inside onReceive; both observers added
        // after it must still get r1.
        val leaving = object : FcrMessageObserver {
            override fun onReceive(data: FcrMessage) = bus.removeObserver("joined", this)
        }
        val observers = listOf(Received(), Received())
        bus.addObserver("joined", leaving)
        observers.forEach { bus.addObserver("joined", it) }
        bus.post(FcrMessage("joined", "r1"))
        assertEquals(listOf(listOf("r1"), listOf("r1")), observers.map { it.messages })

        AgoraTransportManager.clear()
        // This listener drops its own id while notifyEveryBody runs; the two other listeners must
        // each still hear "all".
        AgoraTransportManager.addListener(AgoraTransportEventId.EVENT_ID_TOOL_SELECTOR, object : OnAgoraTransportListener {
            override fun onTransport(event: AgoraTransportEvent) =
                AgoraTransportManager.removeListener(AgoraTransportEventId.EVENT_ID_TOOL_SELECTOR)
        })
        val listeners = listOf(Heard(), Heard())
        AgoraTransportManager.addListener(AgoraTransportEventId.EVENT_ID_TOOL_POLLING, listeners[0])
        AgoraTransportManager.addListener(AgoraTransportEventId.EVENT_ID_ALL, listeners[1])
        AgoraTransportManager.notifyEveryBody(event(AgoraTransportEventId.EVENT_ID_ALL, "all"))
        assertEquals(listOf(listOf("all"), listOf("all")), listeners.map { it.events })
        // Leaves the shared manager empty for the other tests.
        AgoraTransportManager.clear()
    }
}
