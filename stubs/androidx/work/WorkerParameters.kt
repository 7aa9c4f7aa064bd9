/*
 * Stand-in for androidx.work.WorkerParameters (WorkManager is not served here): the id and input
 * data of the request that a worker runs for.
 */
package androidx.work

import java.util.UUID

class WorkerParameters(val id: UUID, val inputData: Data)
