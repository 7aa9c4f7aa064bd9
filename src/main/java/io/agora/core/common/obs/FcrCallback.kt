/*
 * The same callback with an empty default onFailure, so implementers need only write onSuccess.
 */
package io.agora.core.common.obs

import io.agora.core.common.error.AgoraRteError

interface FcrCallback<T> : AgoraCallback<T> {
    override fun onFailure(error: AgoraRteError) {

    }
}
