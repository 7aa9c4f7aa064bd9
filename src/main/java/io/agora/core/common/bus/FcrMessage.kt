/*
 * Carries one bus message: messageId picks the observers, and the optional typed fields hold
 * whatever payload the sender filled in, all left null by default.
 */
package io.agora.core.common.bus

/**
 * @Description  消息总线消息类
 *
 */
class FcrMessage (var messageId: String,var dataStr: String? = null){
    var dataInt: Int? = null
    var dataBool: Boolean? = null
    var dataList: List<Any>? = null
    var dataMap: Map<String, Any>? = null
    // 其他情况的数据object,也可以是意外对象以外数据
    var dataObj: Any? = null

    override fun
            toString(): String {
        return "FcrMessage(messageId='$messageId', dataStr=$dataStr, dataInt=$dataInt, dataBool=$dataBool, dataMap=$dataMap, dataList=$dataList, dataObj=$dataObj)"
    }
}
