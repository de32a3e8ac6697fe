/*
 * Describes one catalog sticker and derives from its id, series and title a pack name, a bundled
 * asset path, a version-1 JSON descriptor and a text fallback.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.obj

data class ChatSticker(val id: String, val series: String, val title: String) {
    val pack: String get() = "draravan-mascot-$series"
    val asset: String get() = "file:///android_asset/chat-stickers/$id.png"
    fun descriptor() = obj("pack" to pack, "version" to 1, "id" to id)
    val fallback: String get() = "🤍 DRARAVAN · $title"
}
