/*
 * Adds every FcrHttpHeaderManager header to each request that passes through it.
 */
package io.agora.core.common.http.interceptor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class FcrHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        // Rebuilds the request with the same method and body, so only the headers change.
        val builder: Request.Builder = request.newBuilder().method(request.method, request.body)
        // The headers are read again on every request, so a change in FcrHttpHeaderManager
        // applies to the next call; addHeader appends and does not replace an existing header.
        val headerMap: Map<String, String> = FcrHttpHeaderManager.getAllHeader()

        for ((key, value) in headerMap) {
            builder.addHeader(key, value)
        }

        return chain.proceed(builder.build())
    }
}
