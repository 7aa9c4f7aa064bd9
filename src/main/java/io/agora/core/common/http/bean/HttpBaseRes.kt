/*
 * The body every service answers with: a business code, its message under either name, and the
 * payload, all filled in by Gson.
 */
package io.agora.core.common.http.bean

class HttpBaseRes<T>(
    var code: Int = 0,
    var msg: String? = null,
    var message: String? = null,
    var data: T? = null
)
