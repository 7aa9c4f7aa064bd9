/*
 * Persists the chosen FcrHttpEnv through SPreferenceManager under one fixed key and reads it back.
 * It falls back to PROD, or to a given default, when nothing is stored.
 */
package io.agora.core.common.http.utils

import io.agora.core.common.helper.SPreferenceManager
import io.agora.core.common.utils.CommonConstants

object FcrHttpEnvUtils {
    fun getEnv(): FcrHttpEnv {
        return getEnv(FcrHttpEnv.PROD)
    }

    fun getEnv(defaultEnv: FcrHttpEnv): FcrHttpEnv {
        return SPreferenceManager.getObject(CommonConstants.KEY_SP_ENV, FcrHttpEnv::class.java) ?: defaultEnv
    }

    /**
     * A null env is ignored, and any stored value stays in place.
     */
    fun setEnv(env: FcrHttpEnv?) {
        env?.let {
            SPreferenceManager.putObject(CommonConstants.KEY_SP_ENV, it)
        }
    }

    /**
     * Each check reads the stored value again instead of caching it.
     */
    fun isPrivate(): Boolean {
        return getEnv() == FcrHttpEnv.PRIVATE
    }

    fun isProd(): Boolean {
        return getEnv() == FcrHttpEnv.PROD
    }
}
