/*
 * Maps a message's payload kind to the text shown for it, falling back to the payload text or a
 * placeholder, and reports whether its content can be shown.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str

object ChatMessagePresentation {
    fun preview(message: NativeMessage): String = when (str(message.payload, "kind")) {
        "recalled" -> "消息已撤回"
        "unavailable" -> "这条消息无法在当前设备解密"
        "image" -> "[图片]"
        "voice" -> "[语音]"
        "video" -> "[视频]"
        "call" -> "[语音通话邀请]"
        else -> str(message.payload, "text").ifBlank { "[加密消息]" }
    }

    fun readable(message: NativeMessage): Boolean = str(message.payload, "kind") !in setOf("recalled", "unavailable")
}
