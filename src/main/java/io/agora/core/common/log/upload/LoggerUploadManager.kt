/*
 * Requests an upload policy from a log service and, if a usable policy comes back, hands it to a
 * worker that uploads the log files. The planner's result picks the whiteboard or default service
 * and supplies the headers and JSON body, and the HTTP call runs through the request manager with
 * a callback. A transport error, a nonzero business code or a missing policy each ends by
 * reporting a failure to the optional caller callback. Only a valid policy starts the worker,
 * which receives that same callback.
 */
package io.agora.core.common.log.upload

import android.content.Context
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.log.LogX
import io.agora.core.common.obs.AgoraCallback
import io.agora.core.common.utils.GsonUtil

class LoggerUploadManager private constructor() {
    companion object {
        private const val TAG = "LoggerUploadManager"
        /**
         * Created once on first access; SYNCHRONIZED makes concurrent first accesses share one
         * instance.
         */
        val instance: LoggerUploadManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LoggerUploadManager() }
    }

    /**
     * 添加上传日志头信息
     * @param key 名称
     * @param value 值
     */
    fun addHeader(key: String, value: String) {
        // Delegates to the shared request manager; this class keeps no header state of its own.
        LoggerUploadRequestManager.addHeader(key, value)
    }

    /**
     * 上传日志到日志服务
     * @param context 上下文
     * @param logFileDir 日志文件目录
     * @param appId appid
     * @param appVersion app版本号
     * @param logHostUrl 日志服务host
     * @param callback 回调函数，可选，包含成功和失败回调
     * @param autoDeleteLogFile 是否自动删除日志文件，true为自动删除，false为不删除
     * @param authContext 鉴权上下文，可选
     */
    fun uploadLog(
        context: Context,
        logFileDir: String,
        appId: String,
        appVersion: String,
        logHostUrl: String,
        tag: Any,
        callback: AgoraCallback<String>? = null,
        autoDeleteLogFile: Boolean = false,
        authContext: LoggerUploadAuthContext? = null
    ) {
        val plan = LoggerUploadPolicyPlanner.build(tag, appId, appVersion, logHostUrl, authContext)
        LogX.i(TAG, "uploadLog parameter->${GsonUtil.toJson(plan.request)}")

        // The plan decides which service builder is used; both are queried with the same policy
        // host.
        val service = if (plan.isWhiteboard) {
            LoggerUploadRequestManager.getWhiteboardService(plan.policyHost, LoggerUploadService::class.java)
        } else {
            LoggerUploadRequestManager.getService(plan.policyHost, LoggerUploadService::class.java)
        }
        val call = service.getLogPolicy(
            appId,
            plan.authHeaders,
            plan.dataRawBody.toRequestBody("application/json".toMediaTypeOrNull())
        )

        LoggerUploadRequestManager.exc(call, object : HttpCallback<HttpBaseRes<LoggerUploadPolicy>>() {
            override fun onSuccess(res: HttpBaseRes<LoggerUploadPolicy>?) {
                handlePolicySuccess(res, callback) { policy, _ ->
                    val policyDataJson = GsonUtil.toJson(policy)
                    val authContextJson = authContext?.let { GsonUtil.toJson(it) }

                    // 启动文件上传工作流，继续执行后续上传步骤
                    LoggerUploadWorker.startFileUploadWorkerWithCallback(context, logFileDir, appId, policyDataJson, autoDeleteLogFile, authContextJson, callback)
                }
            }

            override fun onError(httpCode: Int, code: Int, message: String?) {
                // 策略请求传输层失败，报告给回调，允许业务方获知失败原因
                callback?.onFailure(AgoraRteError(code, message ?: "", httpCode))
                LogX.w(TAG, "upload log Policy error httpCode: $httpCode code: $code message: $message")
            }
        })
    }

    internal fun isPolicyBusinessFailed(res: HttpBaseRes<LoggerUploadPolicy>?): Boolean {
        // A null response does not count as a business failure here; it falls through to the
        // missing-data check, so a null res ends with the "data is null" error.
        return res != null && res.code != 0
    }

    internal fun isPolicyDataMissing(res: HttpBaseRes<LoggerUploadPolicy>?): Boolean {
        return res?.data == null
    }

    internal fun handlePolicySuccessForTest(
        res: HttpBaseRes<LoggerUploadPolicy>?,
        callback: AgoraCallback<String>? = null,
        onPolicyReady: (LoggerUploadPolicy, Int?) -> Unit = { _, _ -> }
    ) {
        handlePolicySuccess(res, callback, onPolicyReady)
    }

    private fun handlePolicySuccess(
        res: HttpBaseRes<LoggerUploadPolicy>?,
        callback: AgoraCallback<String>?,
        onPolicyReady: (LoggerUploadPolicy, Int?) -> Unit
    ) {
        if (isPolicyBusinessFailed(res)) {
            // res is non-null whenever this branch runs, so the -1 and empty-message fallbacks are
            // not reached.
            val failure = AgoraRteError(res?.code ?: -1, res?.message ?: "")
            callback?.onFailure(failure)
            logW(TAG, "upload log Policy business error code: ${failure.code} message: ${failure.message}")
            return
        }

        val policy = res?.data
        // Example: a response with code 0 but null data lands here and fails with code -1.
        if (policy == null) {
            val failure = AgoraRteError(-1, "upload log Policy data is null")
            callback?.onFailure(failure)
            logW(TAG, "upload log Policy data is null")
            return
        }

        logI(TAG, "upload log info = $policy")
        // From this path the second argument is always null.
        onPolicyReady(policy, null)
    }

    private fun logI(tag: String, message: String) {
        // Catches UninitializedPropertyAccessException from LogX so that a logging failure cannot
        // stop the policy from being handled or reported.
        try {
            LogX.i(tag, message)
        } catch (_: UninitializedPropertyAccessException) {
        }
    }

    private fun logW(tag: String, message: String) {
        try {
            LogX.w(tag, message)
        } catch (_: UninitializedPropertyAccessException) {
        }
    }
}
