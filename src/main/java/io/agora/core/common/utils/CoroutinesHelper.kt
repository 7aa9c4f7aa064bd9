/*
 * Runs blocks on one shared scope tied to the main dispatcher, either on the main thread or on the
 * IO pool; its SupervisorJob keeps one failing block from cancelling the rest.
 */
package io.agora.core.common.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CoroutinesHelper {

    companion object {
        private val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        fun runMainThread(run: () -> Unit) {
            mainScope.launch(Dispatchers.Main.immediate) {
                run()
            }
        }

        fun runThread(run: () -> Unit) {
            mainScope.launch(Dispatchers.IO) {
                run()
            }
        }


        fun getMainScope(): CoroutineScope {
            return mainScope
        }

        /**
         * Cancelling is final: afterwards both run methods launch nothing.
         */
        fun cancel() {
            mainScope.cancel()
        }
    }

}
