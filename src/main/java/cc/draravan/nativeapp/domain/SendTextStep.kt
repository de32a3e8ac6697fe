/*
 * Sends one text message. It validates the text, fetches the peer's device identities and encrypts
 * the payload once per other address. It stores the message as pending and keeps the request in
 * the snapshot outbox under the recall id. Then it runs the caller's callback and submits the
 * request.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

import org.json.JSONObject

/** 单文本发送 */
internal class SendTextStep(
    private val text: String,
    private val repository: ChatRepository,
    private val uid: String,
    private val reply: JSONObject?,
    private val sticker: JSONObject?,
    private val callerContext: CoroutineContext,
    private val queued: () -> Unit,
) {
    suspend fun send(): List<NativeMessage> {
        // The length is taken after trimming, so text of only spaces fails.
        require(text.trim().length in 1..4000) { "请输入 1–4000 字的消息" }
        repository.register()
        val device = repository.api.request("/api/chat/devices/$uid", repository.token)
        check(device.list("identities").isNotEmpty()) { "对方尚未启用加密聊天设备" }
        val recallId = uuid()
        val sentAt = now()
        val payload = obj(
            "kind" to "text",
            "text" to text.trim(),
            "sentAt" to sentAt,
            "reply" to ChatMessagePolicy.validatedReply(reply),
            "sticker" to ChatStickers.validate(sticker),
        )
        // Dropping the sender's own address and duplicate addresses gives each other device
        // exactly one ciphertext.
        val messages = (device.list("identities") + device.list("senderIdentities"))
            .filter { it.str("address") != repository.identity.address }.distinctBy { it.str("address") }
            .map { repository.identity.encrypt(payload, it, recallId) }
        val request = obj(
            "from" to repository.identity.address,
            "peerUid" to uid,
            "recallId" to recallId,
            "messages" to json(messages),
        )
        // Throws if cancelled before anything is written locally, so a cancelled send leaves no
        // pending entry or outbox request.
        currentCoroutineContext().ensureActive()
        // The earlier check guarantees at least one identity, so first() cannot fail here.
        val primary = device.str("primaryAddress").ifBlank { device.list("identities").first().str("address") }
        val conversationId = "private:$primary"
        repository.commitSnapshot {
            repository.upsert(
                NativeMessage(
                    recallId,
                    uid,
                    conversationId,
                    true,
                    payload,
                    0,
                    "发送中",
                    sentAt,
                    repository.identity.address,
                ),
            )
            // The outbox entry is keyed by the recall id, which is also the message id and part of
            // the request.
            val outbox = repository.snapshot.map("outbox")
            outbox.put(recallId, request)
            repository.snapshot.put("outbox", outbox)
        }
        // Runs on the caller's context after the local commit and before submission.
        withContext(callerContext) { queued() }
        repository.submit(recallId, request)
        return repository.visible()
    }
}
