package io.agora.core.common.log

import io.agora.core.common.helper.ComonModuleHelper
import io.agora.core.common.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileLoggingTest {

    @Test
    fun linesLandInTheModuleLogFile() {
        val context = RuntimeEnvironment.getApplication()
        ComonModuleHelper.initCommonLog(context)
        LogX.i("Room", "joined 100%")
        LogX.e("leave failed")

        val base = context.obbDir ?: context.filesDir
        val dir = File(LogX.getLogPath(), "common")
        assertTrue(dir.path.startsWith(File(base, "FcrCore/logs").path))
        fun text() = dir.listFiles { f -> f.name.startsWith("common-") && f.name.endsWith(".log") }
            ?.joinToString("") { it.readText() }.orEmpty()
        waitUntil(message = "log lines") { text().contains("leave failed") }
        assertTrue(text(), text().contains("FileLoggingTest.kt:19 linesLandInTheModuleLogFile() ["))
        assertTrue(text(), text().contains("] INFO [Room] joined 100%"))
        assertTrue(text(), text().contains("ERROR leave failed"))
    }
}
