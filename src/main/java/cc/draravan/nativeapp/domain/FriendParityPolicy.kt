/*
 * Labels friend requests by status and validates user-entered remarks and friend locators; remark
 * throws IllegalArgumentException on bad input, while locator returns null.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import org.json.JSONObject

object FriendParityPolicy {
    fun pending(requests: List<JSONObject>): List<JSONObject> =
        requests.filter(::isPending)

    fun isPending(request: JSONObject): Boolean = request.str("status") == "pending"

    fun status(request: JSONObject): String = when (request.str("status")) {
        "accepted" -> "已接受"
        "rejected" -> "已拒绝"
        "cancelled" -> "已取消"
        "pending" -> {
            if (request.str("direction") == "outgoing") "等待对方确认" else "等待处理"
        }
        else -> "已处理"
    }

    fun remark(value: String): String {
        val remark = value.trim()
        require(remark.codePointCount(0, remark.length) <= 40 && remark.none { it.isISOControl() }) {
            "备注最多40字，不能包含控制字符"
        }
        return remark
    }

    fun locator(value: String): String? {
        val input = value.trim()
        // A full invite link wins and yields its lowercased UID; otherwise a bare identifier such
        // as MIO-1234-5678 is returned as typed, with its case kept.
        FriendCode.parse(input)?.let { return it.uid }
        return input.takeIf { Regex(account).matches(it) }
    }

    private const val account = "[1-9][0-9]{0,4}|(?i:mio-[0-9]{4}-[0-9]{4})"
}
