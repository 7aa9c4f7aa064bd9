/*
 * Sets up LogX logging for a module; initCommonLog passes its module name and sub-directory
 * straight to LogX.init.
 */
package io.agora.core.common.helper

import android.content.Context

import io.agora.core.common.log.LogX

object ComonModuleHelper {
    /**
     * logX
     */
    fun initCommonLog(
            context: Context,
            modulename: String = "common",
            subDirection: String = "logs"
    ) {
        LogX.init(context, modulename, subDirection)
    }

}
