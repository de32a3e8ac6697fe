package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

/**
 * senderAddress and acceptedAt default to empty, so callers may omit them when constructing.
 */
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
     * Key names here must stay identical to those read in parse, or values are lost on the round
     * trip.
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
        // A missing outgoing reads as false and a missing seq as 0, following org.json opt
        // defaults.
        fun parse(j: JSONObject) = NativeMessage(
            id = j.str("id"),
            peerUid = j.str("peerUid"),
            conversationKey = j.str("conversationKey"),
            outgoing = j.optBoolean("outgoing"),
            payload = j.map("payload"),
            seq = j.optLong("seq"),
            status = j.str("status"),
            date = j.str("date"),
            senderAddress = j.str("senderAddress"),
            acceptedAt = j.str("acceptedAt"),
        )
    }
}
