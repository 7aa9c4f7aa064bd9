/*
 * Checks two shared helpers under Robolectric. An AbsAgoraObserver subclass must keep each
 * distinct non-null observer once, in insertion order, and end up empty after deleteObservers or
 * release. A MessageQueueManager subclass, once started, must handle a queued message more than
 * once and keep going after its handler throws. It must also stop handling a message once it is
 * removed, and leave an empty queue after release.
 */
package io.agora.core.common.obs

import io.agora.core.common.log.LogX
import io.agora.core.common.message.MessageQueueManager
import io.agora.core.common.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ObserverAndQueueTest {

    /**
     * An empty subclass is enough to get a concrete instance of the abstract observer base with
     * String observers.
     */
    private class Listeners : AbsAgoraObserver<String>()

    @Test
    fun observerListKeepsEachObserverOnce() {
        val listeners = Listeners()
        listeners.addObserver("a")
        listeners.addObserver("a")
        /**
         * The repeated "a" and the null are both expected to be dropped, so the walk below sees
         * only "a" then "b".
         */
        listeners.addObserver(null)
        listeners.addObserver("b")
        val seen = ArrayList<String>()
        listeners.forEachObserver { seen.add(it) }
        assertEquals(listOf("a", "b"), seen)
        listeners.removeObserver("a")
        assertEquals(listOf("b"), listeners.getObserver())
        listeners.deleteObservers()
        assertTrue(listeners.getObserver().isEmpty())
        listeners.addObserver("c")
        /**
         * release is expected to clear observers as deleteObservers does, so "c", added after the
         * list was emptied, must be gone too.
         */
        listeners.release()
        assertTrue(listeners.getObserver().isEmpty())
    }

    @Test
    fun queuedMessagesAreHandledEverySecondUntilRemoved() {
        LogX.init(RuntimeEnvironment.getApplication(), "Queue")
        // The queue's handler writes to this list while the test thread reads it in waitUntil, and
        // a copy-on-write list lets both do so without a lock.
        val handled = CopyOnWriteArrayList<String>()
        val queue = object : MessageQueueManager<String>() {
            override fun handleMessage(message: String) {
                handled.add(message)
                // A failed handling must not stop the ticks that follow.
                if (handled.size == 1) throw IllegalStateException("not ready")
            }
        }
        queue.addMessage("a")
        queue.start()
        // Two handlings of "a" are required because the first one throws, so the second proves
        // that the queue kept running after the failure.
        waitUntil(3000, "a handled twice") { handled.count { it == "a" } == 2 }
        queue.removeMessage("a")
        queue.addMessage("b")
        waitUntil(3000, "b handled") { "b" in handled }
        queue.release()
        // Exactly two: "a" may not be handled again once removed, even though the queue went on to
        // handle "b".
        assertEquals(2, handled.count { it == "a" })
        assertTrue(queue.getMessageQueue().isEmpty())
    }
}
