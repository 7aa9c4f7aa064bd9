package io.agora.core.common

import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/**
 * Polls [condition] until it holds, failing after [timeoutMs]. Each poll runs what is posted to
 * the main looper, where Retrofit delivers its callbacks.
 */
fun waitUntil(timeoutMs: Long = 10_000, message: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $message")
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
