/*
 * Turns a log file or folder into a zip beside it, parses an upload policy and an optional auth
 * context from JSON, sends the zip to the policy's pre-signed URL, then posts the policy's
 * callback body to the backend sync endpoint. Network calls use Call.execute, so execute and
 * uploadFile block the calling thread until all attempts end. Every return path reports one final
 * result through notifyOnceFinished to LoggerUploadCallbackRegistry under callbackKey, while
 * onOnceFinished only writes a log line. The object keeps no mutable fields; the only state
 * carried between runs is upLoadLog.zip in the parent directory.
 */
package io.agora.core.common.log.upload

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import io.agora.core.common.error.AgoraRteError
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.log.LogX
import io.agora.core.common.utils.GsonUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 上传执行器。
 */
object LoggerUploadWorkerExecutor {
    private const val TAG = "LoggerUploadWorker"
    /**
     * Counts whole attempts: a failed upload and a failed sync each use one, so the file may be
     * uploaded up to three times.
     */
    private const val MAX_RETRY_TIMES = 3

    /**
     * 执行一次上传：zip -> 上传 OSS -> 回调后端。
     *
     * authContextJson 可选，提供时解析为鉴权上下文。
     * serviceProvider 支持依赖注入，默认使用 DefaultLoggerUploadServiceProvider。
     */
    fun execute(
        filePath: String,
        appId: String,
        policyJson: String,
        autoDeleteLogFile: Boolean,
        authContextJson: String?,
        callBackId: Int,
        callbackKey: String? = null,
        serviceProvider: LoggerUploadServiceProvider = DefaultLoggerUploadServiceProvider,
    ): Boolean {
        // Only existence is checked; the path may name a single file or a directory, since
        // addToZip handles both.
        val file = File(filePath)
        if (!file.exists()) {
            logE("File not exists")
            onOnceFinished(callBackId, false, "File not exists")
            notifyOnceFinished(callbackKey, false, "File not exists")
            return false
        }
        logI("日志路径：$filePath")

        // A valid zip left from an earlier run is returned without re-zipping. With
        // autoDeleteLogFile the source is already gone by the time the JSON below is parsed, so a
        // parse failure leaves only the zip.
        val zipFile = zipLogFile(filePath, autoDeleteLogFile)
        if (zipFile == null) {
            logE("Zip file failed")
            onOnceFinished(callBackId, false, "Zip file failed")
            notifyOnceFinished(callbackKey, false, "Zip file failed")
            return false
        }

        // Gson errors are caught here; a policy that parses to null or has missing fields is
        // rejected later by isPolicyValid.
        val policy = try {
            GsonUtil.gson.fromJson(policyJson, LoggerUploadPolicy::class.java)
        } catch (e: Exception) {
            onOnceFinished(callBackId, false, e.message)
            notifyOnceFinished(callbackKey, false, e.message)
            return false
        }

        // A null authContextJson yields a null context that LoggerUploadAuth receives as-is; only
        // malformed JSON ends the run here.
        val authContext = try {
            if (authContextJson == null) null
            else {
                GsonUtil.gson.fromJson(authContextJson, LoggerUploadAuthContext::class.java)
            }

        } catch (e: Exception) {
            onOnceFinished(callBackId, false, e.message)
            notifyOnceFinished(callbackKey, false, e.message)
            return false
        }

        return uploadFile(zipFile, appId, policy, authContext, callBackId, callbackKey, serviceProvider)
    }

    /**
     * 将日志目录压缩为 upLoadLog.zip，可选在压缩完成后删除源目录。
     */
    fun zipLogFile(folderPath: String, delFile: Boolean = false): File? {
        try {
            val folder = File(folderPath)
            // The name is fixed and placed in the parent directory, so runs on any folders under
            // the same parent use the same zip.
            val zipFile = File(folder.parentFile, "upLoadLog.zip")
            if (!zipFile.exists()) {
                zipFile.createNewFile()
            } else {
                // An existing zip that passes the CRC check is reused; a corrupt or empty one is
                // replaced with a fresh empty file.
                if (isZipValidAndNotEmpty(zipFile)) {
                    return zipFile
                } else {
                    zipFile.delete()
                    zipFile.createNewFile()
                }
            }
            // Append mode has no effect because the file was just created empty.
            val zos = ZipOutputStream(FileOutputStream(zipFile, true))
            val success = addToZip(zos, folder)
            zos.close()
            // Deletion needs every file to be in the zip, and happens only once the stream has
            // closed and the zip is complete.
            if (success && delFile) {
                logI("zipLogFile delete file: ${folder.name}")
                deleteRecursively(folder)
            }
            // The written zip is reopened and checked; an empty folder still yields one directory
            // entry, so it passes.
            if (isZipValidAndNotEmpty(zipFile)) {
                return zipFile
            } else {
                zipFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 递归添加文件/目录到 zip。
     */
    fun addToZip(zos: ZipOutputStream, tagFile: File, basePath: String = ""): Boolean {
        if (!tagFile.exists()) return false
        // Names are relative to the parent, e.g. folder logs holding a.txt gives entries "logs/"
        // and "logs/a.txt".
        val entryName = if (basePath.isEmpty()) tagFile.name else "$basePath/${tagFile.name}"
        try {
            if (tagFile.isDirectory) {
                // The trailing slash is what marks a directory entry in the zip format.
                zos.putNextEntry(ZipEntry("$entryName/"))
                zos.closeEntry()
                // listFiles returns null on an I/O error, in which case only the directory entry
                // is written.
                // Every child is added, and one that fails makes the whole folder count as failed.
                if (tagFile.listFiles()?.map { child -> addToZip(zos, child, entryName) }?.contains(false) == true) {
                    return false
                }
            } else {
                zos.putNextEntry(ZipEntry(entryName))
                // use closes only the input stream; closeEntry then finishes the entry while zos
                // stays open for the next one.
                FileInputStream(tagFile).use { fis ->
                    fis.copyTo(zos)
                }
                zos.closeEntry()
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 完成上传与回调，serviceProvider 支持注入。
     */
    fun uploadFile(
        zipFile: File,
        appId: String,
        policy: LoggerUploadPolicy?,
        authContext: LoggerUploadAuthContext?,
        callBackId: Int,
        callbackKey: String? = null,
        serviceProvider: LoggerUploadServiceProvider = DefaultLoggerUploadServiceProvider,
    ): Boolean {
        // Holds the latest failure so the single final notification carries the last attempt's
        // code and message.
        var lastError: AgoraRteError? = null
        try {
            if (policy == null || !isPolicyValid(policy)) {
                logE("Invalid OSS policy response")
                onOnceFinished(callBackId, false, "Invalid OSS policy response")
                notifyOnceFinished(callbackKey, false, "Invalid OSS policy response")
                return false
            }
            // One body built from the file is reused for every attempt.
            val requestBody = zipFile.asRequestBody(LOGGER_UPLOAD_CONTENT_TYPE.toMediaTypeOrNull())
            for (i in 0 until MAX_RETRY_TIMES) {
                // The service is requested again on each attempt, from callbackHost and the auth
                // source.
                val service = serviceProvider.getService(policy.callbackHost, LoggerUploadAuth.source(authContext))
                val call = service.uploadLogFile(policy.preSignedUrl, requestBody, zipFile.length())
                val response: Response<Void> = call.execute()
                if (response.isSuccessful) {
                    val body = policy.callbackBody
                    val headers = LoggerUploadAuth.buildHeaders(authContext, body)
                    // An empty callbackContentType falls back to JSON.
                    val contentType = policy.callbackContentType.ifEmpty { "application/json" }
                    val syncCall = service.syncLogServer(
                        appId,
                        headers,
                        body.toRequestBody(contentType.toMediaTypeOrNull())
                    )
                    val syncResponse = syncCall.execute()
                    logI("Upload file success")
                    // Only when both upload and sync succeed is the zip deleted and success
                    // reported; a failed sync loops back and uploads the whole file again.
                    if (syncResponse.isSuccessful) {
                        zipFile.delete()
                        val successResult = buildUploadSuccessResult(appId, syncResponse.body())
                        onOnceFinished(callBackId, true, successResult)
                        notifyOnceFinished(callbackKey, true, successResult)
                        return true
                    } else {
                        val message = "code:${syncResponse.code()} message:${syncResponse.message()}"
                        logE("Upload callback failed: ${syncResponse.code()}")
                        lastError = AgoraRteError(syncResponse.code(), message, syncResponse.code())
                    }
                } else {
                    val message = "code:${response.code()} message:${response.message()}"
                    logE("Upload file failed: ${response.code()}")
                    lastError = AgoraRteError(response.code(), message, response.code())
                    // onOnceFinished just logs, so each failed attempt is logged while the
                    // registry hears only the final outcome.
                    onOnceFinished(callBackId, false, message)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            lastError = AgoraRteError(-1, e.message ?: "")
            onOnceFinished(callBackId, false, e.message)
        }
        // Reached after all attempts fail or after an IOException; passing lastError lets the
        // registry see the HTTP code.
        notifyOnceFinished(callbackKey, false, lastError?.message, lastError)
        return false
    }

    /**
     * All three strings must be non-null and non-empty, since each feeds a request in uploadFile.
     */
    private fun isPolicyValid(policy: LoggerUploadPolicy?): Boolean {
        return policy != null
                && !policy.callbackHost.isNullOrEmpty()
                && !policy.callbackBody.isNullOrEmpty()
                && !policy.preSignedUrl.isNullOrEmpty()
    }

    internal fun buildUploadSuccessResult(appId: String, response: HttpBaseRes<String>?): String {
        return GsonUtil.toJson(
            mapOf(
                "appId" to appId,
                "response" to response
            )
        )
    }

    /**
     * Reads each entry to its end, computes CRC32 over the bytes and compares it with the stored
     * value; a mismatch, a read error or zero entries gives false.
     */
    private fun isZipValidAndNotEmpty(file: File): Boolean {
        return try {
            var fileCount = 0
            FileInputStream(file).use { fis ->
                ZipInputStream(fis).use { zis ->
                    var entry: ZipEntry?
                    val buffer = ByteArray(4096)
                    // Moving to the next entry also closes the previous one.
                    while (zis.nextEntry.also { entry = it } != null) {
                        fileCount++
                        val entryFile = entry!!
                        if (!entryFile.isDirectory) {
                            val crc = CRC32()
                            var len: Int
                            while (zis.read(buffer).also { len = it } != -1) {
                                crc.update(buffer, 0, len)
                            }
                            // The stored CRC is read only after the entry data has been consumed,
                            // which the inner loop guarantees.
                            if (entryFile.crc != crc.value) {
                                println("文件 ${entryFile.name} CRC 校验失败！")
                                return false
                            }
                        }
                    }
                }
            }
            if (fileCount == 0) {
                println("ZIP 文件为空！")
                return false
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 先删除目录下的所有子项，再删除自身。
     */
    private fun deleteRecursively(file: File): Boolean {
        // Children go first because a directory with contents cannot be deleted; the result
        // reflects only the top-level delete.
        if (file.isDirectory) {
            file.listFiles()?.forEach { child ->
                deleteRecursively(child)
            }
        }
        return file.delete()
    }

    private fun onOnceFinished(callBackId: Int, isSuccess: Boolean, message: String? = null) {
        logI("callBackId:$callBackId;isSuccess:$isSuccess message:$message")
    }

    private fun notifyOnceFinished(
        callbackKey: String?,
        isSuccess: Boolean,
        message: String? = null,
        error: AgoraRteError? = null,
    ) {
        if (isSuccess) {
            LoggerUploadCallbackRegistry.notifySuccess(callbackKey, message)
        } else {
            // When no error is given, one is made with code -1 and the message, or an empty
            // message if that is null.
            LoggerUploadCallbackRegistry.notifyFailure(callbackKey, error ?: AgoraRteError(-1, message ?: ""))
        }
    }

    /**
     * A LogX not yet initialized raises UninitializedPropertyAccessException; catching it lets
     * uploads run without logging set up.
     */
    private fun logI(message: String) {
        try {
            LogX.i(TAG, message)
        } catch (_: UninitializedPropertyAccessException) {
            // LogX 未初始化时忽略
        }
    }

    private fun logE(message: String) {
        try {
            LogX.e(TAG, message)
        } catch (_: UninitializedPropertyAccessException) {
            // LogX 未初始化时忽略
        }
    }
}
