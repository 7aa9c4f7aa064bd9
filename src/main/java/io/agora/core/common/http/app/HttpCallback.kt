/*
 * Receives the result of a call run by MyRequestManager.exc: the parsed body, or the HTTP code,
 * business code and message of a failure; onComplete does nothing unless overridden.
 */
package io.agora.core.common.http.app

abstract class HttpCallback<T> {
    abstract fun onSuccess(res: T?)

    abstract fun onError(httpCode: Int, code: Int, message: String?)

    open fun onComplete() {}
}
