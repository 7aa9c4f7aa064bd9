/*
 * Stand-in for androidx.work.Worker (WorkManager is not served here): a unit of work that
 * WorkManager builds through its (Context, WorkerParameters) constructor and whose doWork it runs
 * on a background thread.
 */
package androidx.work

import android.content.Context
import java.util.UUID

abstract class Worker(context: Context, private val workerParams: WorkerParameters) {
    val id: UUID
        get() = workerParams.id

    val inputData: Data
        get() = workerParams.inputData

    abstract fun doWork(): Result

    sealed class Result {
        class Success : Result()
        class Failure : Result()

        companion object {
            fun success(): Result = Success()

            fun failure(): Result = Failure()
        }
    }
}
