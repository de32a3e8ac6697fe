/*
 * Holds the fixed sticker catalog and maps incoming sticker JSON back to catalog entries, so only
 * stickers found there produce a descriptor.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str

import org.json.JSONObject

object ChatStickers {
    /**
     * Three series of twenty titles each; ids are the series plus a two-digit index, so the first
     * workday title gets workday01.
     */
    val catalog: List<ChatSticker> =
        "早安,喝一杯,收到,在路上,开饭啦,努力中,摸会鱼,加油,让我想想,累趴了,抱抱,想你啦,谢谢你,对不起,委屈,笑不活了,好耶,不想上班,晚安,明天见".split(',').mapIndexed { i, title -> ChatSticker("daily" + (i + 1).toString().padStart(2, '0'), "daily", title) } +
        "上班打卡,正在开机,忙到起飞,开会中,马上就好,让我缓缓,灵感来了,交给我,安排好了,再改一版,救救我,脑袋空空,认真记下,辛苦啦,合作愉快,准时下班,拒绝加班,发工资啦,周五快乐,下班失联".split(',').mapIndexed { i, title -> ChatSticker("workday" + (i + 1).toString().padStart(2, '0'), "workday", title) } +
        "出发啦,一起走走,去露营,晒太阳,野餐时间,吹吹风,看海去,爬山啦,拍一张,好风景,吃冰淇淋,喝奶茶,逛逛街,听首歌,下雨也开心,放个风筝,钓到快乐,躺平一天,不想回家,满电回归".split(',').mapIndexed { i, title -> ChatSticker("weekend" + (i + 1).toString().padStart(2, '0'), "weekend", title) }
    fun resolve(value: JSONObject?): ChatSticker? {
        // A missing or different version yields 0 or another value and is rejected; id and pack
        // must both match one entry.
        if (value == null || value.optInt("version") != 1) return null
        return catalog.firstOrNull { it.id == value.str("id") && it.pack == value.str("pack") }
    }
    /**
     * Returns null for unknown input, otherwise a descriptor rebuilt from the catalog entry rather
     * than the caller's object.
     */
    fun validate(value: JSONObject?) = resolve(value)?.descriptor()
}
