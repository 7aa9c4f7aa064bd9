/*
 * The base URLs of one service in the order its caller gives them, with the one in use picked by
 * currentDomainIndex; nextDomain moves to the following entry, wrapping round at the end.
 */
package io.agora.core.common.http.core

class BaseDomain(val currentDomainList: List<String>) {
    var currentDomainIndex = 0

    val currentDomain: String
        get() = currentDomainList[currentDomainIndex]

    fun nextDomain(): String {
        currentDomainIndex = (currentDomainIndex + 1) % currentDomainList.size
        return currentDomain
    }

    fun isNeedRetry(): Boolean {
        return currentDomainList.size > 1
    }
}
