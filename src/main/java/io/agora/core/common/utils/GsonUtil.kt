/*
 * Wraps one lazily built Gson instance for converting objects to and from JSON, and edits nested
 * maps along dotted paths. The gson property delegates once to gsonX, which builds the instance
 * with a custom number strategy and caches it in mGson, so every parse and toJson call shares that
 * configuration. Parse helpers turn syntax errors into null, and the map helpers change and return
 * the map they are given.
 */
package io.agora.core.common.utils

import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader

import io.agora.core.common.log.LogX

import java.lang.reflect.Type

object GsonUtil {

    val gson: Gson by lazy {
        gsonX
    }

    var mGson: Gson? = null

    val gsonX: Gson
        get() {
            if (mGson == null) {
                val builder = GsonBuilder().apply {
                    // Applies where the target type is Object, such as map values: 3.0 becomes Int
                    // 3, 3000000000.0 becomes Long, 2.5 stays Double, and a null reader gives Int
                    // 0.
                    setObjectToNumberStrategy { inNumber: JsonReader? ->
                        val d = inNumber?.nextDouble() ?: 0.0
                        if (d % 1 == 0.0) {
                            // keep whole numbers as Int or Long instead of Double
                            if (d in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) return@setObjectToNumberStrategy d.toInt()
                            else if (d in Long.MIN_VALUE.toDouble()..Long.MAX_VALUE.toDouble()) return@setObjectToNumberStrategy d.toLong()
                            return@setObjectToNumberStrategy d
                        }
                        return@setObjectToNumberStrategy d
                    }
                }
                mGson = builder.create()
            }
            return mGson!!
        }

    /**
     * 将对象转化为json字符串
     *
     * @param obj 对象
     * @return 返回字符串
     */
    fun parseToString(obj: Any): String {
        return toJson(obj)
    }

    /**
     * 解析Json字符串的方法
     *
     * @param json json字符串
     * @param type 目标类型
     * @param <T>
     * @return 目标对象
    </T> */
    fun <T> parseToObject(json: String, type: Type): T? {
        var result: T? = null
        // Only JsonSyntaxException is caught, and it is logged through LogX; other exceptions from
        // fromJson reach the caller.
        try {
            result = gson.fromJson<T>(json, type)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            LogX.w("gson", "parse error:" + Log.getStackTraceString(e))
        }
        return result
    }

    /**
     * 解析json字符串
     *
     * @param json json字符串
     * @param classOfT java类型
     * @param <T> 泛型
     * @return
    </T> */
    fun <T> parseToObject(json: String, classOfT: Class<T>): T? {
        var result: T? = null
        // Unlike the Type overload, a syntax error here is only printed, not logged through LogX.
        try {
            result = gson.fromJson(json, classOfT)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * 将json转化成对象
     */
    inline fun <reified T> jsonToObject(json: String): T? {
        var result: T? = null
        try {
            result = gson.fromJson(json, T::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        return result
    }

    fun toJson(obj: Any?): String {
        // A null object or a zero-length String returns "" without calling Gson, and a
        // serialization failure also returns "", so the result alone cannot tell these apart.
        if (obj == null || obj is String && TextUtils.isEmpty(obj))
            return ""

        try {
            return gson.toJson(obj)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun getJsonString(map: Map<String, Any?>?, key: String) : String {
        // A null map or a missing key passes null to Gson, which writes the text null.
        return gson.toJson(map?.get(key))
    }

    /**
     * Insert a new value into the specified location of the data
     * @param map data
     * @param key location
     * @param value new data
     * @return operate result
     */
    fun insertBatchValue(map: MutableMap<String, Any>, key: String, value: Any): Map<String, Any> {
        if (key.isEmpty()) return map

        // Walks the dotted path, e.g. "a.b.c": map[a] and map[a][b] are made maps if absent or not
        // maps, replacing any scalar there, then map[a][b][c] is set to value. Empty segments, as
        // in "a..b", are skipped.
        val pathArray = key.split(".")
        var header = "map"
        var dictionary: MutableMap<String, Any> = mutableMapOf(header to map)
        pathArray.forEach {
            if (it.isNotEmpty()) {
                val currentMap = dictionary[header] as? MutableMap<String, Any>
                if (currentMap != null && (currentMap[it] == null || currentMap[it] !is MutableMap<*, *>)) {
                    currentMap[it] = mutableMapOf<String, Any>()
                }
                dictionary = dictionary[header] as MutableMap<String, Any>
                header = it
            }
        }
        dictionary[header] = value
        return map
    }

    /**
     * Remove value at specified location
     * @param map data
     * @param key location
     * @return operate result
     */
    fun removeBatchValue(map: MutableMap<String, Any>, key: String): Map<String, Any> {
        if (key.isEmpty()) return map

        val pathArray = key.split(".")
        var head = "map"
        var dictionary: MutableMap<String, Any?> = mutableMapOf(head to map)
        var tempHeader = "header"
        var tempDictionary: MutableMap<String, Any?> = mutableMapOf(tempHeader to dictionary)
        pathArray.forEach {
            if (it.isNotEmpty()) {
                val currentMap = dictionary[head] as? MutableMap<String, Any?>
                // Any missing or null segment ends the walk and returns the map unchanged.
                val value = currentMap?.get(it) ?: return map
                tempDictionary = dictionary
                tempHeader = head
                head = it
                // dictionary becomes the map holding the current segment; a non-map value swaps in
                // an empty map so the next segment finds nothing and returns early.
                dictionary = if (value is MutableMap<*, *>) currentMap!! else mutableMapOf()
            }
        }
        (tempDictionary[tempHeader] as? MutableMap<String, Any>)?.remove(head)
        return map
    }
}
