/*
 * Checks GsonUtil, Md5Util and CoroutinesHelper under Robolectric, which supplies the main looper.
 * For GsonUtil it covers serialising, parsing by class, by Type and by reified type, and the
 * number types read into untyped maps. It also covers inserting and removing values on dotted key
 * paths. For Md5Util it checks the hex digest, and for CoroutinesHelper it checks that blocks run
 * on the main and a background thread and that none run after cancel.
 */
package io.agora.core.common.utils

import android.os.Looper
import com.google.gson.reflect.TypeToken
import io.agora.core.common.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * As a data class, Room compares by its fields, so parsed results can be checked with
     * assertEquals against a fresh instance.
     */
    data class Room(val id: String, val size: Int)

    @Test
    fun jsonHelpersRoundTrip() {
        val json = GsonUtil.toJson(Room("r1", 2))
        /**
         * The expected text has fields in declaration order and no whitespace.
         */
        assertEquals("""{"id":"r1","size":2}""", json)
        assertEquals(json, GsonUtil.parseToString(Room("r1", 2)))
        /**
         * null is expected to serialise to an empty string, not to the text null.
         */
        assertEquals("", GsonUtil.toJson(null))
        assertEquals(Room("r1", 2), GsonUtil.parseToObject(json, Room::class.java))
        assertEquals(Room("r1", 2), GsonUtil.parseToObject<Room>(json, object : TypeToken<Room>() {}.type))
        assertEquals(Room("r1", 2), GsonUtil.jsonToObject<Room>(json))
        /**
         * Malformed JSON is expected to give null rather than throw.
         */
        assertNull(GsonUtil.parseToObject("{not json", Room::class.java))
        /**
         * The value comes back as JSON text, which is why r1 keeps its quotes.
         */
        assertEquals("\"r1\"", GsonUtil.getJsonString(mapOf("id" to "r1"), "id"))
    }

    @Test
    fun wholeNumbersReadBackAsIntOrLong() {
        // Plain Gson reads every number in an untyped map as Double. Here whole numbers within Int
        // range must come back as Int, larger ones such as 3000000000 (above 2147483647) as Long,
        // and fractions as Double.
        val map = GsonUtil.jsonToObject<Map<String, Any>>("""{"small":3,"big":3000000000,"half":2.5}""")!!
        assertEquals(3, map["small"])
        assertEquals(3000000000L, map["big"])
        assertEquals(2.5, map["half"])
    }

    @Test
    fun batchValuesAreInsertedAndRemovedOnNestedPaths() {
        val map = mutableMapOf<String, Any>("a" to 1)
        // "a" holds 1, which is not a map, so inserting at a.b.c is expected to replace it with
        // nested maps ending in c = "x". The next insert then adds d beside b.
        GsonUtil.insertBatchValue(map, "a.b.c", "x")
        GsonUtil.insertBatchValue(map, "a.d", "y")
        assertEquals(mapOf("a" to mapOf("b" to mapOf("c" to "x"), "d" to "y")), map)
        GsonUtil.removeBatchValue(map, "a.b.c")
        // A path through a missing key must change nothing. Removing a.b.c leaves b as an empty
        // map rather than pruning it.
        GsonUtil.removeBatchValue(map, "a.missing.c")
        assertEquals(mapOf("a" to mapOf("b" to emptyMap<String, Any>(), "d" to "y")), map)
        // A one-segment path removes the top-level key itself.
        GsonUtil.removeBatchValue(map, "a")
        assertEquals(emptyMap<String, Any>(), map)
    }

    @Test
    fun md5IsLowercaseHex() {
        // Both digests are expected as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"))
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.toMD5String(""))
    }

    @Test
    fun coroutinesRunOnMainAndBackgroundUntilCancelled() {
        var main: Thread? = null
        var background: Thread? = null
        CoroutinesHelper.runMainThread { main = Thread.currentThread() }
        CoroutinesHelper.runThread { background = Thread.currentThread() }
        waitUntil(message = "both blocks") { main != null && background != null }
        assertSame(Looper.getMainLooper().thread, main)
        assertNotSame(main, background)
        CoroutinesHelper.cancel()
        var ran = false
        CoroutinesHelper.runThread { ran = true }
        CoroutinesHelper.runMainThread { ran = true }
        // After cancel, neither block may run. The sleep gives a background block time to run, and
        // idling the main looper runs any posted main-thread block, so ran stays false only if
        // cancel stopped both.
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
        assertFalse(ran)
    }
}
