/*
 * Formats a Date or epoch-millisecond timestamp as local date-time text with millisecond
 * precision, and picks the formatter by API level. Both format overloads end in the Date version.
 * That version uses the java.time formatter on API 26 and up, and a per-thread SimpleDateFormat
 * below that.
 */
package io.agora.core.common.log.utils

import android.os.Build
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * 线程/平台安全的时间格式化工具类
 */
object SafeDateFormatter {

    private const val PATTERN = "yyyy-MM-dd HH:mm:ss:SSS"

    /**
     * Only the formatter for the running API level is built and the other stays null, which is why
     * the matching checks in format can use !!.
     */
    private val modernFormatter: DateTimeFormatter? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        DateTimeFormatter.ofPattern(PATTERN, Locale.getDefault())
    } else null

    private val legacyFormatter: ThreadLocal<SimpleDateFormat>? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat(PATTERN, Locale.getDefault())
            }
        }
    } else null

    fun format(date: Date): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val instant = date.toInstant()
            val localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            modernFormatter!!.format(localDateTime)
        } else {
            legacyFormatter!!.get().format(date)
        }
    }

    fun format(timestamp: Long): String {
        return format(Date(timestamp))
    }
}
