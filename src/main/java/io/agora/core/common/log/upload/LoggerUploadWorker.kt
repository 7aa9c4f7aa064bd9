/*
 * Runs log file uploads as WorkManager one-time jobs. The companion packs the arguments into the
 * request's input Data, registers an optional callback under the request id, then enqueues the
 * request. doWork reads the same keys back and takes a process-wide single-permit semaphore, so
 * only one upload runs at a time. It then hands the work to LoggerUploadWorkerExecutor, whose
 * boolean result becomes the job's success or failure.
 */
package io.agora.core.common.log.upload

import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import io.agora.core.common.obs.AgoraCallback

import java.io.File
import java.util.concurrent.Semaphore
import java.util.zip.ZipOutputStream

/** @suppress */
class LoggerUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        /**
         * enqueueFileUploadWorker writes these keys and doWork reads them, so a name changed on
         * one side only reads back as missing.
         */
        private const val LOG_FILE_PATH_KEY = "LOGGER_UPLOAD_FILE_PATH_KEY"
        private const val LOG_FILE_UPLOAD_APP_ID_KEY = "LOGGER_UPLOAD_APP_ID_KEY"
        private const val LOG_FILE_AUTO_DELETE_KEY = "LOGGER_UPLOAD_AUTO_DELETE_KEY"
        private const val LOG_FILE_POLICY_JSON_KEY = "LOGGER_UPLOAD_POLICY_JSON_KEY"
        private const val LOG_FILE_AUTH_CONTEXT_JSON_KEY = "LOGGER_UPLOAD_AUTH_CONTEXT_JSON_KEY"
        private const val LOG_FILE_UPLOAD_CALLBACK_KEY = "LOGGER_UPLOAD_CALLBACK_KEY"

        // 全局信号量，确保同一时刻只有一个上传 Worker 在执行
        private val uploadWorkerSemaphore = Semaphore(1, true)

        /**
         * 启动一个上传日志文件的 Worker
         * @param context 上下文
         * @param filePath 日志文件路径
         * @param appId 应用 ID
         * @param policyJson 上传策略 JSON
         * @param autoDeleteLogFile 是否自动删除日志文件
         * @param authContextJson 认证上下文 JSON
         * @param callBackId 回调 ID
         */
        fun startFileUploadWorker(
            context: Context,
            filePath: String,
            appId: String,
            policyJson: String,
            autoDeleteLogFile: Boolean = false,
            authContextJson: String? = null,
            callBackId: Int? = null
        ) {
            // Public path: carries a numeric callback id and no callback object.
            enqueueFileUploadWorker(context, filePath, appId, policyJson, autoDeleteLogFile, authContextJson, callBackId, null)
        }
        
        // 内部方法，支持 AgoraCallback
        internal fun startFileUploadWorkerWithCallback(
            context: Context,
            filePath: String,
            appId: String,
            policyJson: String,
            autoDeleteLogFile: Boolean = false,
            authContextJson: String? = null,
            callback: AgoraCallback<String>? = null
        ) {
            // Internal path: carries a callback object and no numeric id.
            enqueueFileUploadWorker(context, filePath, appId, policyJson, autoDeleteLogFile, authContextJson, null, callback)
        }
        
        private fun enqueueFileUploadWorker(
            context: Context,
            filePath: String,
            appId: String,
            policyJson: String,
            autoDeleteLogFile: Boolean,
            authContextJson: String?,
            callBackId: Int?,
            callback: AgoraCallback<String>?
        ) {
            var dataBuilder = Data.Builder()
                .putString(LOG_FILE_PATH_KEY, filePath)
                .putString(LOG_FILE_UPLOAD_APP_ID_KEY, appId)
                .putString(LOG_FILE_POLICY_JSON_KEY, policyJson)

            // Optional values are put only when present; otherwise doWork reads null for the auth
            // context and -1 for the callback id.
            if (authContextJson != null) {
                dataBuilder = dataBuilder.putString(LOG_FILE_AUTH_CONTEXT_JSON_KEY, authContextJson)
            }
            
            if (callBackId != null) {
                dataBuilder = dataBuilder.putInt(LOG_FILE_UPLOAD_CALLBACK_KEY, callBackId)
            }
            
            val inputData = dataBuilder
                .putBoolean(LOG_FILE_AUTO_DELETE_KEY, autoDeleteLogFile)
                .build()

            val uploadWorkRequest = OneTimeWorkRequest.Builder(LoggerUploadWorker::class.java)
                .setInputData(inputData)
                .build()
            
            // 注册回调
            val requestId = uploadWorkRequest.id.toString()
            // Registration comes before enqueue, so the entry exists before the worker can run. It
            // is called even when callback is null, and the key is the request UUID that doWork
            // recovers through id.
            LoggerUploadCallbackRegistry.register(requestId, callback)
            
            WorkManager.getInstance(context).enqueue(uploadWorkRequest)
        }
    }

    /**
     * Blocks the WorkManager thread until the permit is free; the fair semaphore grants waiting
     * workers the permit in arrival order.
     */
    override fun doWork(): Result {
        // 使用信号量确保同一时刻只有一个上传 Worker 在执行
        uploadWorkerSemaphore.acquire()
        // The finally block releases the permit on every exit, including the early failure
        // returns.
        try {
            // A missing path, app id or policy fails the job before any upload is attempted.
            val filePath = inputData.getString(LOG_FILE_PATH_KEY) ?: return Result.failure()
            val appId = inputData.getString(LOG_FILE_UPLOAD_APP_ID_KEY) ?: return Result.failure()
            val policyJson = inputData.getString(LOG_FILE_POLICY_JSON_KEY) ?: return Result.failure()
            val authContextJson = inputData.getString(LOG_FILE_AUTH_CONTEXT_JSON_KEY)
            val autoDeleteLogFile = inputData.getBoolean(LOG_FILE_AUTO_DELETE_KEY, false)
            // -1 means no callback id, which covers requests enqueued without one.
            val callBackId = inputData.getInt(LOG_FILE_UPLOAD_CALLBACK_KEY, -1)
            // The same UUID string that served as the registry key at enqueue time.
            val workRequestId = id.toString()

            val isSuccess = LoggerUploadWorkerExecutor.execute(
                filePath = filePath,
                appId = appId,
                policyJson = policyJson,
                autoDeleteLogFile = autoDeleteLogFile,
                authContextJson = authContextJson,
                callBackId = callBackId,
                callbackKey = workRequestId
            )
            // Result.failure() ends the work without a WorkManager retry.
            return if (isSuccess) Result.success() else Result.failure()
        } finally {
            uploadWorkerSemaphore.release()
        }
    }
    
    // 委托方法给 LoggerUploadWorkerExecutor
    fun addToZip(zos: ZipOutputStream, tagFile: File, basePath: String = ""): Boolean {
        // Forwards unchanged to LoggerUploadWorkerExecutor.addToZip; basePath defaults to empty.
        return LoggerUploadWorkerExecutor.addToZip(zos, tagFile, basePath)
    }
}
