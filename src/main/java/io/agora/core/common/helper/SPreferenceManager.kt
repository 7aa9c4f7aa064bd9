/*
 * Keeps values in one SharedPreferences file as GsonUtil JSON. init must run once with the app's
 * context before any put or get.
 */
package io.agora.core.common.helper

import android.content.Context
import android.content.SharedPreferences

import io.agora.core.common.utils.GsonUtil

object SPreferenceManager {
    private const val PREFERENCES_NAME = "io.agora.core.common"
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun putObject(key: String, value: Any) {
        preferences.edit().putString(key, GsonUtil.toJson(value)).apply()
    }

    /**
     * Returns null when nothing is stored under key.
     */
    fun <T> getObject(key: String, classOfT: Class<T>): T? {
        val json = preferences.getString(key, null) ?: return null
        return GsonUtil.parseToObject(json, classOfT)
    }
}
