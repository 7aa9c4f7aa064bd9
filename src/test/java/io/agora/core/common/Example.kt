/*
 * Drives the library the way an app would, under Robolectric. It first sets up the common log and
 * the preferences store, then picks the TEST environment and writes a few log lines. Next it posts
 * one message on the default bus, where an observer already waits for it. Finally it uploads the
 * log folder to LogServiceStandIn, started on a temp directory, and waits until the upload
 * callback has filled result.
 */
package io.agora.core.common

import io.agora.core.common.bus.FcrMessage
import io.agora.core.common.bus.FcrMessageBus
import io.agora.core.common.bus.FcrMessageObserver
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.helper.ComonModuleHelper
import io.agora.core.common.helper.SPreferenceManager
import io.agora.core.common.http.utils.FcrHttpEnv
import io.agora.core.common.http.utils.FcrHttpEnvUtils
import io.agora.core.common.log.LogX
import io.agora.core.common.log.upload.LoggerUploadManager
import io.agora.core.common.obs.AgoraCallback
import logservice.LogServiceStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files

/** What an app does with the library; run it with the README's example command. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Log setup runs before any LogX call, and SPreferenceManager.init runs before anything
        // gets or puts a value, since its lateinit store would otherwise be unset.
        ComonModuleHelper.initCommonLog(context)
        SPreferenceManager.init(context)
        println("log path: ${LogX.getLogPath()}")

        FcrHttpEnvUtils.setEnv(FcrHttpEnv.TEST)
        println("env: ${FcrHttpEnvUtils.getEnv()}")

        LogX.i("Example", "app started")
        LogX.iAPICallParameters("Example", "joinRoom(roomId=r1)")
        LogX.w("Example", "network is slow")

        // The observer is added before the post; the bus tests read what was received right after
        // post returns, so delivery happens before post returns.
        FcrMessageBus.getDefault().addObserver("room.joined", object : FcrMessageObserver {
            override fun onReceive(data: FcrMessage) = println("bus received: $data")
        })
        FcrMessageBus.getDefault().post(FcrMessage("room.joined", "r1"))

        // start returns the base URL that the upload's policy and storage requests go to.
        val baseUrl = LogServiceStandIn.start(Files.createTempDirectory("log-service").toFile())
        var result: String? = null
        // The header is added before uploadLog so that it goes out with the policy request, as
        // LogUploadTest checks for its own header.
        LoggerUploadManager.instance.addHeader("x-example", "1")
        LoggerUploadManager.instance.uploadLog(context, LogX.getLogPath(), "example-app", "1.0.0", baseUrl,
            mapOf("roomUuid" to "r1"), object : AgoraCallback<String> {
                override fun onSuccess(res: String?) {
                    result = "onSuccess $res"
                }

                override fun onFailure(error: AgoraRteError) {
                    result = "onFailure $error"
                }
            })
        // The callback fills result; each poll idles the main looper so a callback posted there
        // can run, and the test fails after 30 seconds.
        waitUntil(30_000, "upload callback") { result != null }
        println(result)
        // The service is stopped only after a callback has arrived, so the upload never loses its
        // server midway.
        LogServiceStandIn.stop()
    }
}
