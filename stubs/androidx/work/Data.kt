/*
 * Stand-in for androidx.work.Data (WorkManager is not served here): the key-value input of a work
 * request, with only the members that LoggerUploadWorker calls.
 */
package androidx.work

class Data private constructor(private val values: Map<String, Any>) {
    fun getString(key: String): String? = values[key] as? String

    fun getInt(key: String, defaultValue: Int): Int = values[key] as? Int ?: defaultValue

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    class Builder {
        private val values = HashMap<String, Any>()

        fun putString(key: String, value: String?): Builder = apply { put(key, value) }

        fun putInt(key: String, value: Int): Builder = apply { put(key, value) }

        fun putBoolean(key: String, value: Boolean): Builder = apply { put(key, value) }

        fun build(): Data = Data(HashMap(values))

        private fun put(key: String, value: Any?) {
            if (value == null) values.remove(key) else values[key] = value
        }
    }
}
