/*
 * Holds one message as an immutable value and converts it to and from a JSONObject. json and parse
 * use the same ten keys, so every field json writes is one parse looks for.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

data class NativeMessage(
    val id: String,
    val peerUid: String,
    val conversationKey: String,
    val outgoing: Boolean,
    val payload: JSONObject,
    val seq: Long,
    val status: String,
    val date: String,
    val senderAddress: String = "",
    val acceptedAt: String = "",
) {
    /**
     * Passes every field to obj, including the defaulted senderAddress and acceptedAt, each under
     * the key parse reads it back from.
     */
    fun json() = obj(
        "id" to id,
        "peerUid" to peerUid,
        "conversationKey" to conversationKey,
        "outgoing" to outgoing,
        "payload" to payload,
        "seq" to seq,
        "status" to status,
        "date" to date,
        "senderAddress" to senderAddress,
        "acceptedAt" to acceptedAt,
    )

    companion object {
        // A missing "outgoing" reads as false and a missing "seq" as 0, following org.json's opt
        // defaults. The string fields and payload are read through the str and map helpers.
        fun parse(value: JSONObject) = NativeMessage(
            id = value.str("id"),
            peerUid = value.str("peerUid"),
            conversationKey = value.str("conversationKey"),
            outgoing = value.optBoolean("outgoing"),
            payload = value.map("payload"),
            seq = value.optLong("seq"),
            status = value.str("status"),
            date = value.str("date"),
            senderAddress = value.str("senderAddress"),
            acceptedAt = value.str("acceptedAt"),
        )
    }
}
