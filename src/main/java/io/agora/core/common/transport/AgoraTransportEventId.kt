/*
 * Keys for transport events; AgoraTransportManager keeps at most one listener per value, and
 * EVENT_ID_ALL is matched like any other value.
 */
package io.agora.core.common.transport

enum class AgoraTransportEventId {
    EVENT_ID_ALL, // 全事件id
    EVENT_ID_TOOL_SELECTOR, // 工具切换
    EVENT_ID_TOOL_COUNTDOWN, // 倒计时
    EVENT_ID_TOOL_POLLING, // 投票
    EVENT_ID_TOOL_CLOUD, // 云盘
    EVENT_ID_TOOL_WHITEBOARD_SWITCH, // 白板切换
    EVENT_ID_REFRESH_TOKEN_ERROR, // 令牌失效
    EVENT_ID_WHITEBOARD_LOADING, // 白板加载
    EVENT_ID_WHITEBOARD_UI, // 全部白板控件 ID
    EVENT_ID_OPTIONS_PANEL // 全部Options控件 ID
}
