/*
 * Declares a shared constant, -1, used as an unknown HTTP status code.
 */
package io.agora.core.common.http.core

const val HTTP_UNKNOW_CODE = -1
