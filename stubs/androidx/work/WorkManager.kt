/*
 * Stand-in for androidx.work.WorkManager (WorkManager is not served here): enqueue creates the
 * request's worker through its (Context, WorkerParameters) constructor and runs doWork on a
 * background thread, returning at once. Nothing is persisted, retried or scheduled.
 */
package androidx.work

import android.content.Context
import kotlin.concurrent.thread

class WorkManager private constructor(private val context: Context) {

    fun enqueue(request: OneTimeWorkRequest) {
        val worker = request.workerClass
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(request.id, request.inputData))
        thread(name = "WorkManager-${request.id}", isDaemon = true) {
            worker.doWork()
        }
    }

    companion object {
        fun getInstance(context: Context): WorkManager {
            return WorkManager(context.applicationContext ?: context)
        }
    }
}
