/*
 * Builds Retrofit clients on one shared OkHttpClient and runs their calls with a common result
 * callback. Every request passes the header interceptor first, then the body logger, then any
 * interceptors added through addInterceptor. The shared client is created lazily on the first
 * build(domain) call, so interceptors must be added before that call. exc enqueues a call and
 * sends failures, non-2xx responses and empty bodies to HttpCallback.onError, and successful
 * bodies to onSuccess.
 */
package io.agora.core.common.http

import android.util.Log

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import io.agora.core.common.http.app.HttpCallback
import io.agora.core.common.http.bean.HttpBaseRes
import io.agora.core.common.http.interceptor.FcrHeaderInterceptor
import io.agora.core.common.http.interceptor.FcrHttpHeaderManager
import okhttp3.logging.HttpLoggingInterceptor
import io.agora.core.common.log.LogX
import io.agora.core.common.utils.CommonConstants
import io.agora.core.common.utils.GsonUtil

import java.util.concurrent.TimeUnit

object MyRequestManager {

    /**
     * The order of the list is the order in which OkHttp applies the interceptors, so the auth
     * headers are already present when the logger prints the request.
     */
    internal val mInterceptors = ArrayList<Interceptor>().apply {
        // 设置内部鉴权接口的header头
        add(FcrHeaderInterceptor())

        // 设置http 请求数据打印入log文件夹
        add(HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                // The check runs for each logged line, so switching between file logging and
                // platform logging takes effect at once.
                if (CommonConstants.isWriteHTTPToFile) {
                    LogX.i("HTTP", message)
                } else {
                    Platform.get().log(message, Platform.INFO, null)
                }
            }
        }).setLevel(HttpLoggingInterceptor.Level.BODY).apply {
            // The auth headers' values are logged as ██ so that no token reaches the log files.
            redactHeader(FcrHttpHeaderManager.HEADER_TOKEN007)
            redactHeader(FcrHttpHeaderManager.HEADER_TOKEN)
            redactHeader(FcrHttpHeaderManager.HEADER_X_AGORA_TOKEN)
        })
    }

    fun addInterceptor(interceptor: Interceptor) {
        // Duplicates are found by equals, so adding the same instance twice registers it only
        // once.
        if (!mInterceptors.contains(interceptor)) {
            mInterceptors.add(interceptor)
        }
    }

    /**
     * Copies mInterceptors only at its first use; interceptors added later never reach this shared
     * client.
     */
    private val ok by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)// 设置连接超时时间
            .readTimeout(30L, TimeUnit.SECONDS) // 设置读取超时时间
            .writeTimeout(30L, TimeUnit.SECONDS)// 设置写入超时时间

        mInterceptors.forEach {
            builder.addInterceptor(it)
        }

        return@lazy builder.build()
    }

    fun build(domain: String, factory: CallAdapter.Factory? = null): Retrofit {
        return build(domain, ok, factory)
    }

    /**
     * Takes a caller's own OkHttpClient, which bypasses the shared interceptors unless that client
     * installs them itself.
     */
    fun build(domain: String, ok: OkHttpClient, factory: CallAdapter.Factory? = null): Retrofit {
        val builder = Retrofit.Builder()
            .baseUrl(domain)
            .addConverterFactory(GsonConverterFactory.create(GsonUtil.gsonX))
        if (factory != null) {
            builder.addCallAdapterFactory(factory)
        }

        return builder
            .client(ok)
            .build()
    }

    // 统一处理一个返回值都非data的接口
    fun <T : HttpBaseRes<*>> exc(call: Call<T>, callback: HttpCallback<T>?) {

        call.enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                Log.e(TAG, "onFailure = ${t.message ?: ""}")
                // A transport failure has no HTTP status, so -1 is passed as both the HTTP code
                // and the business code.
                callback?.onError(HTTP_UNKNOW_CODE, HTTP_UNKNOW_CODE, t.message)
                callback?.onComplete()
            }

            override fun onResponse(call: Call<T>, response: Response<T>) {
                val res: T? = response.body()
                // For a non-2xx response, the error body is tried first and the parsed body is the
                // fallback.
                if (!response.isSuccessful) {
                    var isErrorReported = false
                    try {
                        response.errorBody()?.run {
                            string()?.let {
                                // For example, a 500 whose error body parses gives onError(500,
                                // body code, body message) and then onComplete. If parsing throws,
                                // the exception is caught and isErrorReported stays false.
                                val errorInfo = GsonUtil.gson.fromJson(it, HttpBaseRes::class.java)
                                callback?.onError(response.code(), errorInfo.code, errorInfo.message)
                                isErrorReported = true
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Runs only when the error body was missing or could not be parsed, so
                        // onError is never reported twice.
                        if (!isErrorReported) {
                            if (res == null) {
                                callback?.onError(response.code(), HTTP_UNKNOW_CODE, "Server Error( data is null )")
                            } else {
                                callback?.onError(response.code(), res.code, res.msg)
                            }
                        }
                        callback?.onComplete()
                    }
                } else {
                    // A 2xx response with no body is reported as an error with code -1.
                    if (res == null) {
                        callback?.onError(response.code(), HTTP_UNKNOW_CODE, "Server Error( data is null)")
                    } else {
                        callback?.onSuccess(res)
                    }
                    callback?.onComplete()
                }
            }
        })
    }

    private const val TAG = "FcrRequestManager"
    private const val HTTP_UNKNOW_CODE = -1

}
