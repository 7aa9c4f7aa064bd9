/*
 * Reruns failed OkHttp requests against the other hosts that a BaseDomain knows, keeping the path
 * and query but swapping the scheme, host and port. intercept runs the request once, catching any
 * exception, then passes the result to retryRequest; if that yields no response, the last stored
 * exception is thrown. Requests with a retry header loop over the other domains in order, and the
 * first one that answers well is recorded as the current index. Without that header, a failed
 * request on the current host only moves BaseDomain on to its next domain for later calls.
 */
package io.agora.core.common.http.interceptor

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import io.agora.core.common.http.core.BaseDomain
import io.agora.core.common.log.LogX

class RetryDomainInterceptor(val baseDomain: BaseDomain) : Interceptor {
    val RETRY_KEY = "retry"
    val TAG = "RetryDomainInterceptor"
    /**
     * Holds the last exception caught from proceed, and intercept throws it when no response comes
     * back. It lives on the instance, not per request.
     */
    var exception: Exception? = null
    /**
     * Status codes that count as failures, in addition to any code of 500 or more.
     */
    private val retryCodeList : ArrayList<Int>  = arrayListOf(0, 429, 439)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()
        val response = try {
            chain.proceed(requestBuilder.build())
        } catch (e: Exception){
            exception = e
            LogX.e(TAG, "intercept error: ${e.message}")
            null
        }
        // A null here means that neither the first call nor any retry produced a response.
        return retryRequest(request, response, chain) ?: run {
            if (exception == null) {
                exception = Exception("retry error , Response is null")
            }
            throw exception!!
        }
    }

    private fun isNeedRetry(request: Request, response: Response) : Boolean {
        if (request.method == "POST"){ //POST 请求不做数据重传。
            return false
        }

        // For example, 503 and 429 lead to a retry, but 404 does not.
        return response.code >= 500 || retryCodeList.contains(response.code)
    }

    fun retryRequest(request: Request, response: Response?, chain: Interceptor.Chain): Response? {
        // When BaseDomain turns retry off, the first result goes straight back, even if it is
        // null.
        if (!baseDomain.isNeedRetry()) {
            return response
        }
        // A first call that threw leaves a null response and is retried whatever its method; the
        // POST rule only applies to responses that came back.
        if(response == null || isNeedRetry(request, response)) {
            val currentIndex = baseDomain.currentDomainIndex
            // Only requests that carry a retry header are reissued at once; the others just rotate
            // the domain.
            val headers = request.headers(RETRY_KEY)
            if (headers.isNotEmpty()) {
                LogX.e(TAG, "current domain ===> ${baseDomain.currentDomain}")
                var domainList = baseDomain.currentDomainList
                // OkHttp sends nothing more while a response is open, so the failed one is kept as
                // a buffered copy that the caller can still read, and the original is closed.
                val failed = response?.newBuilder()?.body(response.peekBody(Long.MAX_VALUE))?.build()
                response?.close()
                for ((index, domain) in domainList.withIndex()) {
                    if (index != currentIndex) {
                        LogX.e(TAG, "retry domain $index===> $domain")
                        // The !! throws if a listed domain is not a parseable URL.
                        val httpUrl = domain.toHttpUrlOrNull()!!
                        val newUrl = request.url.newBuilder()
                            .scheme(httpUrl.scheme)
                            .host(httpUrl.host)
                            .port(httpUrl.port)
                            .build()
                        val newRequest = request.newBuilder()
                            .url(newUrl)
                            .build()

                        val newResponse = try {
                            chain.proceed(newRequest)
                        } catch (e: Exception) {
                            exception = e
                            LogX.e(TAG, "retry intercept error: ${e.message}")
                            null
                        }

                        // 未返回错误
                        if (newResponse != null && newResponse.code < 500 && newResponse.code != 0) {
                            baseDomain.currentDomainIndex = index
                            return newResponse
                        }
                        newResponse?.close()
                    }
                }
                return failed
            } else {
                val currHostUrl = baseDomain.currentDomain.toHttpUrlOrNull()!!
                // The domain is not advanced when the request went to a host other than the
                // current domain.
                if (currHostUrl.host == request.url.host) {
                    baseDomain.nextDomain()
                    LogX.e(TAG, "retry nextDomain")
                }
            }
        }

        // The original response, which may be null, is returned when no retry was sent.
        return response
    }
}
