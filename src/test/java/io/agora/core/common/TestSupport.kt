package io.agora.core.common

import org.junit.Assert.fail

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, message: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $message")
        Thread.sleep(20)
    }
}
