/*
 * Keeps one account's chat rows and bookkeeping in a JSON snapshot saved to the vault, and talks
 * to the chat API through DraravanApi. Every change goes through commitSnapshot, which runs under
 * the object lock, writes the rows into the snapshot and bumps a revision, or restores both when
 * the block throws. Reads such as visible, storedMessage and readProjection take the same lock. A
 * message waits in the outbox, plus the uploads section when it carries media, until submit sees
 * the server accept it. sync resends waiting outbox items before pulling new events after the
 * stored cursor. The device key is posted once per instance by register, which sync, history and
 * the group calls run first.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * One account's end-to-end encrypted chat on this device. The state the send, submit, delete and
 * read steps keep lives in [snapshot] (outbox, uploads, read marks, sync cursor) together with the
 * message rows, and is written to the vault on every commit, so an unsent message survives a
 * restart. The server only routes sealed envelopes addressed to device addresses.
 */
class ChatRepository(
    val api: DraravanApi,
    val account: JSONObject,
    val token: String,
    private val vault: SecretStore,
    internal val mediaCache: MediaCipherCache? = null,
    internal val pendingMediaFiles: PendingMediaFiles? = null,
) {
    /** A queued media upload: the sealed descriptor, the addresses it is for, and its phase. */
    class MediaTransfer(
        val descriptor: JSONObject,
        val recipientSnapshot: List<String>,
        val phase: String,
        val ciphertext: ByteArray? = null,
        val sourceFile: File? = null,
    )

    /**
     * Both vault keys, identity and snapshot, include the account id, so several accounts on one
     * device keep separate state.
     */
    internal val accountId = account.str("id")
    /**
     * Guards snapshot and workingRows. JVM monitors are reentrant, so a commitSnapshot block can
     * call section, upsert and save, which lock again.
     */
    private val lock = Any()
    private val storeKey = "chat.$accountId"
    /**
     * serial backs serialized(). delivery is held for a whole deliverMedia and for
     * cancelPendingMedia, so a cancel waits until a running upload and submit have finished.
     */
    private val serial = Mutex()
    private val delivery = Mutex()
    /**
     * Set only after the device POST succeeds, so a failed registration is tried again on the next
     * call.
     */
    private var registered = false
    /**
     * Bumped by every save and carried in readProjection, so two projections taken around a commit
     * can be told apart.
     */
    private var revision = 0L

    /**
     * Restored from the vault, or created and stored on the first use of this account on the
     * device.
     */
    val identity: ChatIdentity = vault.get("chatIdentity.$accountId")?.let(ChatIdentity::restore)
        ?: ChatIdentity.create().also { vault.put("chatIdentity.$accountId", it.exported) }

    // The sections the steps read and change in place exist from the start.
    internal var snapshot: JSONObject = runCatching { JSONObject(vault.get(storeKey) ?: "{}") }.getOrDefault(JSONObject()).also { stored ->
        listOf("outbox", "outboxBlocked", "uploads", "readThrough", "cleared").forEach { if (stored.optJSONObject(it) == null) stored.put(it, JSONObject()) }
    }
    /**
     * A stored snapshot that fails to parse becomes an empty object, which gives no rows here.
     */
    internal var workingRows: List<NativeMessage> = snapshot.list("messages").map(NativeMessage::parse)
    /**
     * Keyed by message id. deliverMedia reads ciphertext or a source file from here before falling
     * back to pendingMediaFiles.
     */
    internal val memoryUploads = ConcurrentHashMap<String, MediaTransfer>()
    internal val uploadProgressCallbacks = ConcurrentHashMap<String, (ChatUploadProgress) -> Unit>()
    /**
     * CONFLATED keeps at most one pending signal; recoverPendingMedia suspends on it after each
     * pass.
     */
    internal val mediaWake = Channel<Unit>(Channel.CONFLATED)

    var groupRows: List<JSONObject> = emptyList()
        private set

    /**
     * Unread counts take incoming readable rows whose seq is above the conversation's readThrough
     * mark. For example, a mark of 10 with incoming rows at seq 9, 11 and 12 gives 2. A cleared
     * time that fails to parse maps to null.
     */
    internal val readProjection: ChatReadProjection
        get() = synchronized(lock) {
            val visible = visible()
            val read = section("readThrough")
            ChatReadProjection(
                revision, visible, workingRows,
                visible.filter { !it.outgoing && ChatMessagePresentation.readable(it) && it.seq > read.optLong(it.conversationKey) }
                    .groupingBy { it.conversationKey }.eachCount(),
                workingRows.filter { it.payload.str("kind") == "deleted" }.mapTo(mutableSetOf(), ChatMessagePolicy::deletionKey),
                section("cleared").let { cleared -> cleared.keySet().associateWith { runCatching { Instant.parse(cleared.str(it)) }.getOrNull() } },
            )
        }

    // ---- state the extension steps build on ----

    /** Runs [block] on the snapshot and rows, then saves; a throw restores both as they were. */
    fun commitSnapshot(block: () -> Unit) = synchronized(lock) {
        // The deep copy through toString is needed because section() hands out the live nested
        // objects that the block changes in place. The row list is only replaced, never changed,
        // so keeping its reference is enough.
        val before = JSONObject(snapshot.toString())
        val rows = workingRows
        try {
            block()
            // Saving inside the try means a failed vault write also rolls back the in-memory
            // state.
            save()
        } catch (failure: Throwable) {
            snapshot = before
            workingRows = rows
            throw failure
        }
    }

    // A section of the snapshot, attached when it is first needed so that changes to it are kept.
    private fun section(name: String): JSONObject = synchronized(lock) {
        // A missing key or a non-object value is replaced by a fresh object attached to the
        // snapshot.
        snapshot.optJSONObject(name) ?: JSONObject().also { snapshot.put(name, it) }
    }

    internal fun save() = synchronized(lock) {
        // The message rows enter the snapshot only here. revision rises only after the vault write
        // returns.
        snapshot.put("messages", JSONArray(workingRows.map { it.json() }))
        vault.put(storeKey, snapshot.toString())
        revision += 1
    }

    /** Merges a row by its deletion key: deleted and recalled content and read status never go back. */
    fun upsert(message: NativeMessage) = synchronized(lock) {
        workingRows = ChatMessageMerge.merge(workingRows, listOf(message))
    }

    /** The rows the chat screens show; direct history cleared on this device stays hidden. */
    fun visible(): List<NativeMessage> = synchronized(lock) {
        val cleared = section("cleared")
        // Group rows are never hidden. A direct row is hidden when its peer was cleared and its
        // time (acceptedAt, else date) is earlier than the clear time. With a clear at 10:00, a
        // row accepted at 09:59 is hidden and one at 10:01 shows. An unparsable time counts as
        // earlier, so that row stays hidden.
        workingRows.filterNot {
            !it.conversationKey.startsWith("group:") && cleared.has(it.peerUid) && runCatching {
                Instant.parse(it.acceptedAt.ifBlank { it.date }) < Instant.parse(cleared.str(it.peerUid))
            }.getOrDefault(true)
        }
    }

    internal fun storedMessage(requested: NativeMessage): NativeMessage? = synchronized(lock) {
        // Rows are matched by deletion key rather than by instance, so an older copy held by a
        // screen resolves to the current stored row.
        val key = ChatMessagePolicy.deletionKey(requested)
        workingRows.firstOrNull { ChatMessagePolicy.deletionKey(it) == key }
    }

    /**
     * A missing stored row gives false, as does one without media or whose kind is deleted,
     * recalled or unavailable.
     */
    internal fun mayReadMedia(message: NativeMessage): Boolean =
        storedMessage(message)?.payload?.let { it.has("media") && it.str("kind") !in setOf("deleted", "recalled", "unavailable") } == true

    internal suspend fun <T> serialized(block: suspend () -> T): T = serial.withLock { block() }

    /** Quotes of deleted or recalled messages lose their preview text. */
    internal fun redactDeletedQuotes() = synchronized(lock) {
        // The payload and reply are copied before the preview is blanked, so the rows a
        // commitSnapshot keeps for rollback are not changed in place.
        val gone = workingRows.filter { it.payload.str("kind") in setOf("deleted", "recalled") }.mapTo(mutableSetOf()) { it.id }
        workingRows = workingRows.map { row ->
            val reply = row.payload.optJSONObject("reply")
            if (reply == null || reply.str("messageId") !in gone || reply.str("preview").isEmpty()) row
            else row.copy(payload = JSONObject(row.payload.toString()).put("reply", JSONObject(reply.toString()).put("preview", "")))
        }
    }

    internal fun cleanPendingFileIfUnused(descriptor: JSONObject) {
        val uploads = section("uploads")
        // The pending file is removed only when no upload entry still names the same media id.
        if (uploads.keySet().none { map(map(uploads, it), "media").str("id") == descriptor.str("id") }) {
            runCatching { pendingMediaFiles?.remove(descriptor) }
        }
    }

    internal suspend fun deletionPolicy(): JSONObject = api.request("/api/chat/deletion/config", token)

    // ---- device and transport ----

    /** Publishes this device's identity for the account, once per repository. */
    suspend fun register() {
        if (registered) return
        val publicKey = identity.stored.str("publicKey")
        val timestamp = now()
        val nonce = uuid()
        api.request("/api/chat/devices", token, "POST", obj(
            "address" to identity.address, "publicKey" to publicKey, "timestamp" to timestamp, "nonce" to nonce,
            "signature" to identity.sign(statement("DRARAVAN_CHAT_DEVICE_V1", "address" to identity.address,
                "publicKey" to publicKey, "timestamp" to timestamp, "nonce" to nonce)),
        ))
        registered = true
    }

    /** Sends one outbox item; the message id is the idempotency key, so a resend is never doubled. */
    internal suspend fun submit(id: String, item: JSONObject) {
        // Cancellation is rethrown before the general handler, so it is not recorded as a send
        // failure; other errors go to handleSubmitFailure and then propagate.
        val response = try {
            api.request("/api/chat/messages", token, "POST", item, id)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            handleSubmitFailure(id, failure)
            throw failure
        }
        // A reply without a message object gives seq 0 and a blank acceptedAt on the row.
        val accepted = map(response, "message") ?: JSONObject()
        // Read before the commit removes it, because the pending-file cleanup after the commit
        // needs its media descriptor.
        val upload = section("uploads").optJSONObject(id)
        commitSnapshot {
            // Only the outgoing row with this device's address is updated; the outbox, blocked and
            // upload entries are removed in the same commit.
            workingRows.firstOrNull { it.id == id && it.outgoing && it.senderAddress == identity.address }?.let {
                upsert(it.copy(seq = accepted.optLong("serverSeq"), status = "已发送", acceptedAt = accepted.str("acceptedAt")))
            }
            section("outbox").remove(id)
            section("outboxBlocked").remove(id)
            section("uploads").remove(id)
        }
        memoryUploads.remove(id)
        uploadProgressCallbacks.remove(id)
        upload?.let { map(it, "media") }?.let(::cleanPendingFileIfUnused)
    }

    /**
     * Resends what the outbox still holds (unless it waits for the user), then takes the events
     * addressed to this device after the stored cursor: messages, recalls, deletions and receipts.
     */
    suspend fun sync(): List<NativeMessage> {
        register()
        // Items that wait for the user, or that still have an upload entry, are left for retry and
        // deliverMedia.
        val waiting = synchronized(lock) {
            section("outbox").keySet().filter { !section("outboxBlocked").has(it) && !section("uploads").has(it) }
        }
        for (id in waiting) {
            // Each failure is swallowed per item, so one failing message does not stop the others
            // or the event pull.
            try {
                submitPending(id)
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                // Recorded on the row by handleSubmitFailure; the next sync tries again.
            }
        }
        val response = api.request("/api/chat/sync?address=${identity.address}&after=${snapshot.optLong("cursor")}", token)
        applyEvents(response.list("items"))
        // maxOf keeps the cursor from moving back. For example, a stored 120 and a reply without a
        // cursor (read as 0) leave 120.
        commitSnapshot { snapshot.put("cursor", maxOf(snapshot.optLong("cursor"), response.optLong("cursor"))) }
        return visible()
    }

    /** Loads older messages of one conversation, before the oldest one held. */
    suspend fun history(uid: String, groupId: String): List<NativeMessage> {
        // UUID.fromString rejects a malformed group id before any request and writes it in
        // canonical form.
        val conversation = if (groupId.isNotBlank()) "groupId=${UUID.fromString(groupId)}" else "peerUid=${segment(uid)}"
        val before = synchronized(lock) {
            // The oldest held server seq of that conversation; unsent rows (seq 0) are ignored,
            // and with none held, before is 0.
            workingRows.filter {
                it.seq > 0 && if (groupId.isNotBlank()) it.conversationKey == "group:${UUID.fromString(groupId)}"
                else it.peerUid == uid && !it.conversationKey.startsWith("group:")
            }.minOfOrNull { it.seq } ?: 0L
        }
        register()
        applyEvents(api.request("/api/chat/history?address=${identity.address}&$conversation&before=$before", token).list("items"))
        return visible()
    }

    /**
     * All events go through one commit, so a throw on any item rolls back the whole batch.
     */
    private fun applyEvents(items: List<JSONObject>) = commitSnapshot {
        items.forEach { item ->
            val rows = workingRows.filter { it.id == item.str("recallId") && it.senderAddress.equals(item.str("senderAddress"), true) }
            when (item.str("type")) {
                "message" -> upsert(incoming(item))
                "recall" -> rows.forEach { upsert(it.copy(payload = obj("kind" to "recalled"))) }
                "deletion" -> rows.forEach { upsert(it.copy(payload = obj("kind" to "deleted", "deletedAt" to item.str("deletedAt")))) }
                "receipt" -> workingRows.filter {
                    // Outgoing rows of that conversation with seq from 1 to throughServerSeq
                    // become read. With 15, rows at 3 and 15 change, 16 and unsent rows do not.
                    it.outgoing && it.conversationKey == item.str("conversationKey") && it.seq in 1..item.optLong("throughServerSeq")
                }.forEach { upsert(it.copy(status = "已读")) }
            }
        }
        redactDeletedQuotes()
    }

    // An envelope that fails to open, or whose signed id, sender or group differ from the routing
    // fields, becomes an "unavailable" row instead of content.
    private fun incoming(item: JSONObject): NativeMessage {
        val envelope = map(item, "envelope") ?: JSONObject()
        // A recalled flag wins over deletedAt, and both win over decrypting the envelope.
        val payload = when {
            item.optBoolean("recalled") -> obj("kind" to "recalled")
            item.str("deletedAt").isNotBlank() -> obj("kind" to "deleted", "deletedAt" to item.str("deletedAt"))
            else -> runCatching {
                identity.decrypt(envelope).takeIf {
                    envelope.str("id") == item.str("recallId") && envelope.str("from") == item.str("senderAddress") &&
                        envelope.str("groupId") == item.str("groupId")
                }
            }.getOrNull() ?: obj("kind" to "unavailable")
        }
        // Outgoing rows from the server start as sent; incoming rows have no status.
        val outgoing = item.optBoolean("outgoing")
        return NativeMessage(
            item.str("recallId"), item.str("peerUid"), item.str("conversationKey"), outgoing, payload,
            item.optLong("serverSeq"), if (outgoing) "已发送" else "", payload.str("sentAt").ifBlank { item.str("acceptedAt") },
            item.str("senderAddress"), item.str("acceptedAt"),
        )
    }

    // ---- sending ----

    suspend fun sendText(
        uid: String,
        text: String,
        reply: JSONObject? = null,
        sticker: JSONObject? = null,
        afterQueued: () -> Unit = {},
    ): List<NativeMessage> = SendTextStep(text, this, uid, reply, sticker, coroutineContext, afterQueued).send()

    suspend fun sendGroupText(
        groupId: String,
        text: String,
        reply: JSONObject? = null,
        sticker: JSONObject? = null,
        afterQueued: () -> Unit = {},
    ): List<NativeMessage> = sendGroupTextBody(text, groupId, reply, sticker, coroutineContext, afterQueued)

    /** Seals and queues the media, then uploads and submits it while [progress] reports the steps. */
    suspend fun sendMedia(
        uid: String,
        groupId: String,
        bytes: ByteArray,
        mime: String,
        name: String = "",
        duration: Long = 0,
        messageType: String = "media",
        staged: StagedChatMedia? = null,
        progress: (ChatUploadProgress) -> Unit = {},
        afterQueued: () -> Unit = {},
    ): List<NativeMessage> {
        // The message is queued before afterQueued runs, so the caller can show the row before the
        // upload starts.
        val id = queueMedia(groupId, uid, null, staged, bytes, mime, name, duration, progress)
        afterQueued()
        deliverMedia(id)
        return visible()
    }

    /** Uploads a queued attachment if it is not on the server yet, then submits its message. */
    internal suspend fun deliverMedia(id: String) = delivery.withLock {
        // A null plan ends the call without uploading or submitting.
        val (_, transfer) = drainPendingPlan(id) ?: return@withLock
        val progress = uploadProgressCallbacks[id] ?: {}
        // Only a transfer in the queued phase is uploaded. Any other phase, or no transfer, goes
        // straight to the submit.
        if (transfer != null && transfer.phase == "queued") {
            val media = transfer.descriptor
            try {
                val memory = memoryUploads[id]
                // Each proof field becomes a header with its first letter raised, e.g. peerUid
                // becomes X-Draravan-Media-PeerUid.
                val headers = mediaProof("upload", media, transfer.recipientSnapshot).let { proof ->
                    proof.keySet().associate { "X-Draravan-Media-" + it.replaceFirstChar(Char::uppercase) to proof.str(it) }
                }
                val report = { sent: Long, total: Long -> progress(ChatUploadProgress("正在上传", sent, total)) }
                // In-memory ciphertext is uploaded as bytes. Otherwise the file is the in-memory
                // source file, or else the one pendingMediaFiles opens.
                val file = if (memory?.ciphertext == null) memory?.sourceFile ?: pendingMediaFiles!!.open(media) else null
                if (file == null) api.upload(MEDIA_UPLOAD, token, memory!!.ciphertext!!, headers, report)
                else api.uploadFile(MEDIA_UPLOAD, token, file, headers, report)
                // The sender keeps its own ciphertext, so showing the sent media needs no download.
                if (file == null) mediaCache?.store(media, memory!!.ciphertext!!) else mediaCache?.storeFile(media, file)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                handleSubmitFailure(id, failure)
                throw failure
            }
            // Reached only after the upload and the cache write succeed; a failure throws before
            // this.
            markUploaded(id)
        }
        progress(ChatUploadProgress("正在发送"))
        submitPending(id)
    }

    /**
     * Delivers every queued attachment that does not wait for the user, drops pending files no
     * entry refers to, then waits until another attachment is queued.
     */
    suspend fun recoverPendingMedia(
        progress: (NativeMessage, ChatUploadProgress) -> Unit = { _, _ -> },
        done: (NativeMessage) -> Unit = {},
    ) {
        // The ids are taken under the lock, but delivery runs outside it.
        val ids = synchronized(lock) {
            section("uploads").keySet().filter { !section("outboxBlocked").has(it) }
        }
        for (id in ids) {
            val row = synchronized(lock) { workingRows.firstOrNull { it.id == id && it.outgoing } } ?: continue
            // putIfAbsent keeps a callback registered by a send still in progress.
            uploadProgressCallbacks.putIfAbsent(id) { progress(row, it) }
            try {
                deliverMedia(id)
            } finally {
                done(row)
            }
        }
        // The media ids still named by upload entries go to retain.
        val referenced = synchronized(lock) { section("uploads").let { u -> u.keySet().mapTo(mutableSetOf()) { map(map(u, it), "media").str("id") } } }
        pendingMediaFiles?.retain(referenced)
        mediaWake.receive()
    }

    /** The foreground loop's media recovery: runs while [synchronized] holds, 5 s after a failure. */
    suspend fun recoverUploadMedia(generation: Long, synchronized: () -> Boolean) {
        // Each pass delivers what is queued and then waits on mediaWake; a failed pass waits 5 s
        // before the next check of synchronized().
        while (synchronized()) {
            try {
                recoverPendingMedia()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                delay(5000)
            }
        }
    }

    suspend fun retryById(id: String, afterQueued: () -> Unit = {}): List<NativeMessage> {
        // A message no longer in the outbox fails here before anything changes. Clearing its
        // blocked mark also lets a later sync resend it.
        require(section("outbox").has(id)) { "消息已发送或已不可重试" }
        commitSnapshot {
            section("outboxBlocked").remove(id)
            workingRows.firstOrNull { it.id == id && it.outgoing && it.senderAddress == identity.address }?.let {
                upsert(it.copy(status = "发送中"))
            }
        }
        afterQueued()
        // Attachments still in uploads go through the upload path; others are submitted directly.
        if (section("uploads").has(id)) deliverMedia(id) else submitPending(id)
        return visible()
    }

    suspend fun retryByMessage(message: NativeMessage, afterQueued: () -> Unit = {}): List<NativeMessage> =
        retryById(message.id, afterQueued)

    /** Drops an attachment that has not been sent, with its row and pending ciphertext. */
    suspend fun cancelPendingMedia(message: NativeMessage): List<NativeMessage> {
        delivery.withLock {
            // Throws when the attachment is no longer queued for upload, which covers both a
            // finished send and an earlier cancel.
            val upload = section("uploads").optJSONObject(message.id) ?: error("附件已发送或已取消")
            commitSnapshot {
                section("outbox").remove(message.id)
                section("outboxBlocked").remove(message.id)
                section("uploads").remove(message.id)
                // Unlike a recall, the row is removed from this device entirely.
                workingRows = workingRows.filterNot { it.id == message.id && it.outgoing && it.senderAddress == identity.address }
            }
            memoryUploads.remove(message.id)
            uploadProgressCallbacks.remove(message.id)
            map(upload, "media")?.let(::cleanPendingFileIfUnused)
        }
        return visible()
    }

    /** Forwards a text or a media message to a friend; media is sealed anew for the new peer. */
    suspend fun forwardMessage(
        message: NativeMessage,
        uid: String,
        progress: (ChatUploadProgress) -> Unit,
        directory: File,
    ): List<NativeMessage> {
        val source = storedMessage(message) ?: error("源消息已删除或撤回")
        // Without media only a text message can be forwarded, and it is resent with sendText.
        val descriptor = source.payload.optJSONObject("media") ?: run {
            require(source.payload.str("kind") == "text") { "源消息已删除或撤回" }
            return sendText(uid, source.payload.str("text"))
        }
        require(mayReadMedia(source)) { "源消息已删除或撤回" }
        val mime = descriptor.str("mime")
        // Videos are passed on through a decrypted file lease and staging; other media through
        // decrypted bytes held in memory.
        val id = if (mime in ChatMediaLimits.videoTypes) {
            val staged = Ref.ObjectRef<StagedChatMedia?>()
            val lease = mediaFile(source, directory) ?: error("源消息已删除或撤回")
            try {
                stageForwardMedia(lease, descriptor, uid, directory, coroutineContext, staged)
                queueMedia("", uid, source, staged.element, ByteArray(0), mime, descriptor.str("name"), descriptor.optLong("durationMs"), progress)
            } finally {
                lease.close()
                if (pendingMediaFiles != null) staged.element?.close()
            }
        } else {
            queueMedia("", uid, source, null, media(source), mime, descriptor.str("name"), descriptor.optLong("durationMs"), progress)
        }
        deliverMedia(id)
        return visible()
    }

    // ---- reading, recalling and deleting ----

    suspend fun recall(message: NativeMessage): List<NativeMessage> {
        val current = storedMessage(message) ?: error("消息已不可用")
        // The policy is checked on the stored row, not on the caller's copy.
        require(ChatMessagePolicy.canRecall(current)) { "只能撤回 5 分钟内发送成功的消息" }
        val timestamp = now()
        val nonce = uuid()
        api.request("/api/chat/messages/recall", token, "POST", obj(
            "address" to identity.address, "recallId" to current.id, "senderAddress" to current.senderAddress,
            "timestamp" to timestamp, "nonce" to nonce,
            "signature" to identity.sign(statement("DRARAVAN_CHAT_RECALL_V1", "address" to identity.address,
                "recallId" to current.id, "senderAddress" to current.senderAddress, "timestamp" to timestamp, "nonce" to nonce)),
        ))
        // The row is changed only after the server accepted the signed recall; its cached media is
        // dropped afterwards.
        commitSnapshot {
            upsert(current.copy(payload = obj("kind" to "recalled")))
            redactDeletedQuotes()
        }
        current.payload.optJSONObject("media")?.let { mediaCache?.remove(it) }
        return visible()
    }

    internal suspend fun deleteMessages(messages: List<NativeMessage>, scope: String): ChatBatchDeletionResult {
        val succeeded = mutableSetOf<String>()
        val failures = mutableMapOf<String, String>()
        // Messages are deleted one at a time and results keyed by deletion key; cancellation ends
        // the whole batch.
        for (message in messages) {
            val key = ChatMessagePolicy.deletionKey(message)
            try {
                deleteMessage(message, scope)
                succeeded += key
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                failures[key] = failure.message ?: "删除未确认，请重试"
            }
        }
        return ChatBatchDeletionResult(succeeded, failures)
    }

    /** Clears one friend's history from this device only; messages arriving later show again. */
    fun deleteConversation(uid: String): List<JSONObject> {
        commitSnapshot {
            snapshot.put("cleared", section("cleared").put(uid, now()))
            // Rows still in the outbox are kept, so a pending send to this friend survives the
            // clear.
            workingRows = workingRows.filterNot {
                it.peerUid == uid && !it.conversationKey.startsWith("group:") && !section("outbox").has(it.id)
            }
        }
        return conversations()
    }

    /** One entry per conversation with its latest message and unread count. */
    fun conversations(): List<JSONObject> {
        // One projection supplies both the rows and the counts, so they match. Each entry's last
        // message is the last row of that key in visible order.
        val projection = readProjection
        return projection.visibleMessages.groupBy { it.conversationKey }.map { (key, rows) ->
            val last = rows.last()
            obj(
                "conversationKey" to key, "peerUid" to last.peerUid,
                "groupId" to if (key.startsWith("group:")) key.removePrefix("group:") else "",
                "lastMessageId" to last.id, "date" to last.date, "unread" to (projection.unreadCounts[key] ?: 0),
            )
        }
    }

    // ---- media ----

    suspend fun media(message: NativeMessage): ByteArray {
        val media = readableMedia(message)
        // With a cache, the download runs only when the cache asks for it; without one, every call
        // downloads and decrypts.
        return mediaCache?.open(media) { downloadMedia(media) } ?: EncryptedMedia.open(media, downloadMedia(media))
    }

    suspend fun cachedMedia(message: NativeMessage): ByteArray? =
        storedMessage(message)?.payload?.optJSONObject("media")?.takeIf { mayReadMedia(message) }?.let { mediaCache?.cached(it) }

    /** The decrypted file of a media message; with [cachedOnly], null unless its ciphertext is held. */
    suspend fun mediaFile(message: NativeMessage, directory: File, cachedOnly: Boolean = false): ChatMediaFileLease? {
        val media = readableMedia(message)
        // Without a cache, a cachedOnly request gets null and any other request gets a lease built
        // from a fresh download.
        val cache = mediaCache ?: return if (cachedOnly) null else mediaFileLease(directory, media, Ref.ObjectRef())
        return try {
            cache.videoFile(media, directory, cachedOnly) { downloadMediaFile(media, it) }
        } catch (missing: FileNotFoundException) {
            // A missing file becomes null only for cachedOnly requests; otherwise the error
            // propagates.
            if (cachedOnly) null else throw missing
        }
    }

    internal suspend fun downloadMediaFile(media: JSONObject, destination: File) =
        api.downloadFile(MEDIA_DOWNLOAD, token, mediaProof("download", media, listOf(identity.address)), destination,
            media.optLong("size") + 16, media.str("sha256"))

    private suspend fun downloadMedia(media: JSONObject): ByteArray =
        api.download(MEDIA_DOWNLOAD, token, mediaProof("download", media, listOf(identity.address)))

    private fun readableMedia(message: NativeMessage): JSONObject {
        require(mayReadMedia(message)) { "媒体已删除或撤回" }
        return storedMessage(message)?.payload?.map("media") ?: error("媒体已删除或撤回")
    }

    // The signed DRARAVAN_CHAT_MEDIA_V2 fields; uploads send them as headers, downloads as the body.
    private fun mediaProof(action: String, media: JSONObject, recipients: List<String>): JSONObject {
        // Each proof gets a fresh timestamp and nonce. The sha256 is filled in only for uploads.
        val timestamp = now()
        val nonce = uuid()
        return obj(
            "id" to media.str("id"), "address" to identity.address, "scope" to media.str("scope"),
            "peerUid" to media.str("peerUid"), "groupId" to media.str("groupId"),
            "sha256" to if (action == "upload") media.str("sha256") else "", "recipients" to recipients.joinToString(","),
            "timestamp" to timestamp, "nonce" to nonce,
            "signature" to identity.sign(EncryptedMedia.proof(action, media, identity.address, recipients, timestamp, nonce)),
        )
    }

    // ---- groups ----

    suspend fun groups(): List<JSONObject> {
        register()
        // groupRows is replaced only when the request succeeds.
        return api.request("/api/chat/groups?address=${identity.address}", token).list("groups").also { groupRows = it }
    }

    /** Creates a group with friends (UIDs or device addresses) as its first members. */
    suspend fun createGroup(title: String, members: List<String>): JSONObject {
        val name = title.trim()
        register()
        val group = api.request("/api/chat/groups", token, "POST", obj(
            "name" to name, "members" to JSONArray(members), "from" to identity.address,
        )).map("group") ?: JSONObject()
        groups()
        return group
    }

    /** Asks to join by group number; the answer's "pending" tells whether an admin must approve. */
    suspend fun joinGroup(uid: String): JSONObject {
        val groupUid = GroupProtocol.uid(uid)
        register()
        return api.request("/api/chat/groups/join", token, "POST", obj("groupUid" to groupUid, "address" to identity.address))
    }

    /** A signed group operation such as invite_members, refresh_invite or revoke_invite. */
    suspend fun manageGroup(id: String, action: String, payload: JSONObject = JSONObject()): JSONObject {
        // The parsed id also serves as the path segment and the signed groupId, so the two always
        // agree.
        val group = UUID.fromString(id).toString()
        register()
        val timestamp = now()
        val nonce = uuid()
        // The payload is sent as JSON, but the signature covers its GroupProtocol.canonical form.
        return api.request("/api/chat/groups/$group/manage", token, "POST", obj(
            "action" to action, "payload" to payload, "address" to identity.address, "timestamp" to timestamp, "nonce" to nonce,
            "signature" to identity.sign(statement("DRARAVAN_CHAT_GROUP_V1", "groupId" to group, "action" to action,
                "payload" to GroupProtocol.canonical(payload), "address" to identity.address, "timestamp" to timestamp, "nonce" to nonce)),
        ))
    }

    private companion object {
        const val MEDIA_UPLOAD = "/api/chat/media/upload"
        const val MEDIA_DOWNLOAD = "/api/chat/media/download"
    }
}
