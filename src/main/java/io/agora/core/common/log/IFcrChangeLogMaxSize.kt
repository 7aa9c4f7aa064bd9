/*
 * Lets a logger accept a new log size limit; the default body ignores it.
 */
package io.agora.core.common.log

interface IFcrChangeLogMaxSize {
    fun changeMaxSize(maxSize: Long?) {}
}
