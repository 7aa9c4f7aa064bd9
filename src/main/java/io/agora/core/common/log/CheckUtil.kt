/*
 * xlog's Logger runs String.format on every message given with its vararg form, so a message
 * that has no arguments gets each % doubled to print as written.
 */
package io.agora.core.common.log

class CheckUtil {
    fun check(msg: String, vararg args: Any): String {
        return if (args.isEmpty()) msg.replace("%", "%%") else msg
    }
}
