/*
 * Returns the lowercase 32-character hex MD5 digest of a string, or "" if the platform has no MD5.
 */
package io.agora.core.common.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object   Md5Util {

    fun toMD5String(input: String): String {
        return md5(input)
    }
    /**
     * MD5##
     *
     * @param sourceStr 需要加密的String
     * @return 加密后的String
     *
     */
    fun md5(sourceStr: String): String {
        var result = ""
        try {
            val md = MessageDigest.getInstance("MD5")
            // toByteArray encodes with UTF-8, so the digest depends on that charset.
            md.update(sourceStr.toByteArray())
            val b = md.digest()
            var i: Int
            val buf = StringBuffer("")
            for (offset in b.indices) {
                // Bytes are signed, so -1 is lifted to 255 and written as ff, while 10 becomes a
                // and is padded to 0a, keeping two digits per byte.
                i = b[offset].toInt()
                if (i < 0) {
                    i += 256
                }
                if (i < 16) {
                    buf.append("0")
                }
                buf.append(Integer.toHexString(i))
            }
            result = buf.toString()
        } catch (e: NoSuchAlgorithmException) {
            println(e)
        }

        return result
    }
}
