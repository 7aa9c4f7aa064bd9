/*
 * Stand-in for androidx.work.OneTimeWorkRequest (WorkManager is not served here): a request to run
 * one worker class once with its input data, under a fresh id.
 */
package androidx.work

import java.util.UUID

class OneTimeWorkRequest private constructor(
    val workerClass: Class<out Worker>,
    val inputData: Data
) {
    val id: UUID = UUID.randomUUID()

    class Builder(private val workerClass: Class<out Worker>) {
        private var inputData = Data.Builder().build()

        fun setInputData(inputData: Data): Builder = apply { this.inputData = inputData }

        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, inputData)
    }
}
