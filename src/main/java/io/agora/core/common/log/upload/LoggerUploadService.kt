/*
 * Declares the three Retrofit calls used for log upload: requesting an upload policy, sending the
 * file by PUT, and posting to the callback endpoint.
 */
package io.agora.core.common.log.upload

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

import io.agora.core.common.http.bean.HttpBaseRes

/** @suppress */
interface LoggerUploadService {
    @POST("monitor/apps/{appId}/v2/log/oss/policy")
    fun getLogPolicy(
        @Path("appId") appId: String,
        @HeaderMap headers: Map<String, String>,
        @Body info: RequestBody
    ): Call<HttpBaseRes<LoggerUploadPolicy>>

    @Headers("Connection:close")
    @PUT
    fun uploadLogFile(
        @Url url: String?,
        @Body file: RequestBody?,
        @Header("File-Length") length: Long
    ): Call<Void>

    /**
     * The leading slash resolves this path against the host root, dropping any path of the base
     * URL; getLogPolicy's relative path keeps it.
     */
    @POST("/monitor/apps/{appId}/v1/log/oss/callback")
    fun syncLogServer(
        @Path("appId") appId: String,
        @HeaderMap headers: Map<String, String>,
        @Body info: RequestBody
    ): Call<HttpBaseRes<String>>
}
