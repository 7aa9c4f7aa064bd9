/*
 * Checks file logging from several sides. LogX lines land, formatted, in a per-module folder under
 * the app's storage, and changeMaxSize makes a new file start once the current one is past the
 * limit. LogFileSave, when constructed, reuses a file still under the size limit and deletes the
 * oldest file once the count limit is passed. The record flattener and the date formatter share
 * one time pattern.
 */
package io.agora.core.common.log

import com.elvishew.xlog.LogLevel
import io.agora.core.common.helper.ComonModuleHelper
import io.agora.core.common.log.impl.LogManagerConfig
import io.agora.core.common.log.impl.xlog.LogFileSave
import io.agora.core.common.log.impl.xlog.LogFlattener
import io.agora.core.common.log.utils.SafeDateFormatter
import io.agora.core.common.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class FileLoggingTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Gives an empty list while the folder does not exist yet.
     */
    private fun logFiles(dir: File) = dir.listFiles()?.toList().orEmpty()

    @Test
    fun linesLandInTheModuleLogFile() {
        ComonModuleHelper.initCommonLog(context)
        // "100%" is logged with no arguments, so its percent sign must come out as written.
        LogX.i("Room", "joined 100%")
        LogX.e("leave failed", IllegalStateException("boom"))
        // API return lines carry the duration and wrap the message; the error form below wraps it
        // in error instead of return.
        LogX.iAPIReturn("Room", 120, "ok")
        LogX.d("Room", "seat %d")
        // A map is written as JSON.
        LogX.i("Room", mapOf("seat" to 2))
        LogX.eAPIReturn("Room", 5, "denied")

        // The log root sits under obbDir, or under filesDir when obbDir is null.
        val base = context.obbDir ?: context.filesDir
        val dir = File(LogX.getLogPath(), "common")
        assertTrue(dir.path.startsWith(File(base, "FcrCore/logs").path))
        fun text() = logFiles(dir).filter { it.name.startsWith("common-") && it.name.endsWith(".log") }
            .joinToString("") { it.readText() }
        // The first fragments expect the caller's file, line and method before the bracket that
        // opens the rest of the record.
        val expected = listOf(
            "FileLoggingTest.kt:29 linesLandInTheModuleLogFile() [",
            "] INFO [Room] joined 100%",
            "ERROR leave failed",
            "INFO [Room] [API Return][duration:120][message:{return:{ok}}]",
            "DEBUG [Room] seat %d",
            "INFO [Room] {\"seat\":2}",
            "ERROR [Room] [API Return][duration:5][message:{error:{denied}}]"
        )
        // Writes are not immediate, so this polls until every fragment is in the module's
        // common-*.log files.
        waitUntil(message = "log lines") { expected.all { text().contains(it) } }
    }

    @Test
    fun changeMaxSizeStartsANewFileOnceTheCurrentOneIsFull() {
        LogX.init(context, "Rotate", "rotate")
        val dir = File(LogX.getLogPath(), "rotate")
        // A 100-byte limit lets the single long line below fill the first file.
        LogX.changeMaxSize(100)
        LogX.i("a line that passes one hundred bytes once the caller and thread are added")
        waitUntil(message = "first file full") { logFiles(dir).sumOf { it.length() } > 100 }
        Thread.sleep(1100) // file names carry the second they were made in
        LogX.i("next")
        waitUntil(message = "second file") { logFiles(dir).any { it.readText().contains("INFO next") } }
        // The line "next" went to a second file, so there are exactly two.
        assertEquals(2, logFiles(dir).size)
    }

    /**
     * Writes each file into dir/t with the given length, and gives each a later modification time
     * (1,000,000 ms times its 1-based position), so the first file listed is the oldest.
     * Constructing LogFileSave with a limit of 10 then runs the reuse and cleanup checks.
     */
    private fun saveIn(dir: File, vararg files: Pair<String, Int>): File {
        val config = LogManagerConfig(dir.path, "T").apply { logMaxFileSize = 10 }
        val sub = File(dir, "t").apply { mkdirs() }
        files.forEachIndexed { i, (name, size) ->
            File(sub, name).apply { writeText("x".repeat(size)) }.setLastModified(1_000_000L * (i + 1))
        }
        LogFileSave(config)
        return sub
    }

    @Test
    fun aFileThatIsNotFullIsReused() {
        // T-2 holds 3 characters, which is under the limit of 10, so no new file is made.
        val sub = saveIn(File(context.filesDir, "reuse"), "T-1.log" to 20, "T-2.log" to 3)
        assertEquals(setOf("T-1.log", "T-2.log"), sub.list()!!.toSet())
    }

    @Test
    fun theOldestFileIsDeletedPastTheCountLimit() {
        // Five files of 20 characters are all full. Afterwards the count is still five, T-1 is
        // gone as the oldest, and T-2 remains.
        val names = (1..5).map { "T-$it.log" to 20 }.toTypedArray()
        val sub = saveIn(File(context.filesDir, "count"), *names)
        assertEquals(5, sub.list()!!.size)
        assertFalse(File(sub, "T-1.log").exists())
        assertTrue(File(sub, "T-2.log").exists())
    }

    @Test
    fun recordsAndTimesAreFormatted() {
        val time = 1_700_000_000_123L
        // The same pattern is used in the default time zone, and the flattener joins time, level
        // name, tag and message with "|".
        val expected = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(time)
        assertEquals("$expected|WARN|tag|msg", LogFlattener().flatten(time, LogLevel.WARN, "tag", "msg"))
        assertEquals(expected, SafeDateFormatter.format(time))
    }
}
