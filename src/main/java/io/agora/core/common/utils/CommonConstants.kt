/*
 * Collects shared-preference key strings, configuration key names for regions and IP lists, a
 * table from string environment codes to FcrHttpEnv values, and two process-wide mutable flags for
 * RTE method printing and for writing HTTP traffic to file.
 */
package io.agora.core.common.utils

import io.agora.core.common.http.utils.FcrHttpEnv

object CommonConstants {

    // key for shared preference
    const val KEY_SP_USE_OPEN_TEST_MODE = "io.agora.core.common.test"
    const val KEY_SP_ENV = "io.agora.core.common.env"
    const val KEY_SP_NIGHT = "io.agora.core.common.night" // 是否夜间模式
    const val KEY_SP_THEME = "io.agora.core.common.theme" // 保存当前 APP 的主题色

    const val KEY_SP_REFRESH_TOKEN = "io.agora.core.common.rtx"
    const val KEY_SP_ACCESS_TOKEN = "io.agora.core.common.atx"

    const val KEY_SP_IS_NOT_NEED_LOGIN = "io.agora.core.common.need.login"
    const val KEY_SP_FAST = "io.agora.core.common.fast.room"
    const val KEY_SP_PRIVACY_POLICY = "io.agora.core.common.privacy"
    const val KEY_SP_PRIVACY_POLICY_FIRST = "io.agora.core.common.privacy.first"

    /**
     * Plain key names, without the package prefix that the preference keys above carry.
     */
    const val KEY_CORE = "core"
    const val KEY_ENVIRONMENT = "environment"
    const val KEY_CONSOLE = "console"
    const val KEY_RTC_REGION = "rtcRegion"
    const val KEY_RTM_REGION = "rtmRegion"
    const val KEY_CORE_IP_LIST = "coreIpList"
    const val KEY_NET_LESS_BOARD_IP_LIST = "netlessBoardIpList"
    const val KEY_EASE_MOB_CHAT_IP_LIST = "easemobChatIpList"
    const val KEY_EASE_MOB_REST_IP_LIST = "easemobRestIpList"
    const val KEY_RTE = "rte"
    const val KEY_RTE_IP_LIST = "rteIpList"
    const val KEY_RTC_IP_LIST = "rtcIpList"
    const val KEY_RTM_IP_LIST = "rtmIpList"
    const val KEY_RTC_VERIFY_DOMAIN_NAME = "rtcVerifyDomainName"

    /**
     * Both flags are set to false whatever isDebug is; isWriteHTTPToFile starts out true, so
     * calling this is what turns it off.
     */
    fun setDebugMode(isDebug: Boolean) {
        isShowRteMethodPrint = false
        isWriteHTTPToFile = false
    }

    /**
     * Keys are the strings "0" to "4", not numbers; any other code, such as "5", looks up to null.
     */
    val environmentMap: Map<String, FcrHttpEnv> = HashMap<String, FcrHttpEnv>().also {
        it["0"] = FcrHttpEnv.DEV
        it["1"] = FcrHttpEnv.TEST
        it["2"] = FcrHttpEnv.PRE
        it["3"] = FcrHttpEnv.PROD
        it["4"] = FcrHttpEnv.PRIVATE // private release
    }
    var isShowRteMethodPrint: Boolean = false
    var isWriteHTTPToFile = true

}
