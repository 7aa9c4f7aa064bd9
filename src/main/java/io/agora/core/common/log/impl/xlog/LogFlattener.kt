/*
 * Formats each XLog record as "yyyy-MM-dd HH:mm:ss:SSS|LEVEL|tag|message", taking the level name
 * from LogLevel; a null tag or message is appended as the text "null" by StringBuffer.
 */
package io.agora.core.common.log.impl.xlog

import android.annotation.SuppressLint
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.flattener.Flattener2
import java.text.SimpleDateFormat

class LogFlattener: Flattener2 {

    @SuppressLint("SimpleDateFormat")
    private val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")

    override fun flatten(timeMillis: Long, logLevel: Int, tag: String?, message: String?): CharSequence {
        return StringBuffer().append(simpleDateFormat.format(timeMillis))
            .append("|")
            .append(LogLevel.getLevelName(logLevel))
            .append("|")
            .append(tag)
            .append("|")
            .append(message).toString()
    }
}
