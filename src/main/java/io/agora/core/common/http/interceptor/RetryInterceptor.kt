/*
 * Sends a request again while its response is not successful, at most maxRetry more times; each
 * dropped response is closed and the last one is returned.
 */
package io.agora.core.common.http.interceptor

import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor(private val maxRetry: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        var retryCount = 0
        while (!response.isSuccessful && retryCount < maxRetry) {
            retryCount++
            response.close()
            response = chain.proceed(request)
        }
        return response
    }
}
