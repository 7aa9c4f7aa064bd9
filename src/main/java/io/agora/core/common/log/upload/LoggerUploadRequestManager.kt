/*
 * Builds Retrofit services for log upload on two OkHttp clients with ten-minute timeouts. One
 * client adds FcrHeaderInterceptor output and the headers stored here to every request. The other
 * adds no headers. exc forwards a prepared call to MyRequestManager.
 */
package io.agora.core.common.log.upload

import okhttp3.OkHttpClient
import retrofit2.Call

import io.agora.core.common.http.MyRequestManager
import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.http.interceptor.FcrHeaderInterceptor
import io.agora.core.common.http.interceptor.RetryInterceptor

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** @suppress */
object LoggerUploadRequestManager {

    /**
     * The interceptor reads this map on every request, so headers changed after the client is
     * built still apply to later requests.
     */
    private val headers: MutableMap<String, String> = ConcurrentHashMap()

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }

    /**
     * Replaces every stored header; an empty map leaves none.
     */
    fun setHeaders(values: Map<String, String>) {
        headers.clear()
        headers.putAll(values)
    }

    private val ok: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.MINUTES)
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(10, TimeUnit.MINUTES)

        // Interceptors run in the order they are added: FcrHeaderInterceptor, then the stored
        // headers, then RetryInterceptor.
        builder
            .addInterceptor(FcrHeaderInterceptor())
            .addInterceptor { chain ->
                val original = chain.request()
                val requestBuilder = original.newBuilder()
                    .method(original.method, original.body)

                // 遍历 headers 添加到请求中
                for ((key, value) in headers) {
                    // addHeader appends rather than replaces, so a name already on the request is
                    // sent twice.
                    requestBuilder.addHeader(key, value)
                }

                chain.proceed(requestBuilder.build())
            }
            .retryOnConnectionFailure(true)
            .addInterceptor(RetryInterceptor(2))
        builder.build()
    }

    /**
     * Same timeouts and retry as ok, but no header interceptors, so whiteboard calls carry neither
     * the stored headers nor FcrHeaderInterceptor's.
     */
    private val whiteboardOk: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.MINUTES)
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(10, TimeUnit.MINUTES)

        builder
            .retryOnConnectionFailure(true)
            .addInterceptor(RetryInterceptor(2))
        builder.build()
    }

    fun <T> getService(baseUrl: String, tClass: Class<T>): T {
        return MyRequestManager.build(baseUrl, ok).create(tClass)
    }

    fun <T> getWhiteboardService(baseUrl: String, tClass: Class<T>): T {
        return MyRequestManager.build(baseUrl, whiteboardOk).create(tClass)
    }

    fun <T : HttpBaseRes<*>> exc(call: Call<T>, callback: HttpCallback<T>?) {
        MyRequestManager.exc(call, callback)
    }
}
