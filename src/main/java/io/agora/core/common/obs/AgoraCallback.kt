/*
 * Reports the result of an operation: a value that may be null, or an error.
 */
package io.agora.core.common.obs

import io.agora.core.common.error.AgoraRteError

interface AgoraCallback<T> {
    fun onSuccess(res: T?)
    fun onFailure(error: AgoraRteError)
}
