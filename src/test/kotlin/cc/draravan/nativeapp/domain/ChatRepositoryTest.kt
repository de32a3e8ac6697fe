package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.stub.BackendServer
import cc.draravan.stub.createAccount
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val server = BackendServer().start()
    private val files: File = Files.createTempDirectory("chat-test").toFile()

    @After
    fun stop() {
        server.stop()
        files.deleteRecursively()
    }

    /** A signed-in device of a new account, built as the app's installSession builds it. */
    private inner class Device(name: String, client: OkHttpClient = OkHttpClient()) {
        val account = createAccount(server, name, "$name@test.example", "password1")
        val token = server.locked { server.newSession(account) }
        val json = obj("id" to account.id, "uid" to account.uid)
        val vault = SecretStore(RuntimeEnvironment.getApplication(), "chat-$name")
        fun repository(client: OkHttpClient = OkHttpClient()) = ChatRepository(
            DraravanApi(server.url, client), json, token, vault,
            MediaCipherCache(File(files, "cache-${account.uid}"), account.id),
            PendingMediaFiles(File(files, "pending-${account.uid}"), account.id),
        )
        val chat = repository(client)
    }

    private fun List<NativeMessage>.text(value: String) = single { it.payload.str("text") == value }

    @Test
    fun textReachesThePeerSealedAndTheReadReceiptComesBack() = runBlocking {
        val a = Device("alice")
        val b = Device("bob")
        b.chat.register()
        a.chat.sendText(b.account.uid, "  你好 Bob  ")
        // The server relays only envelopes; the text is nowhere in what it hands out.
        val raw = b.chat.api.request("/api/chat/sync?address=${b.chat.identity.address}&after=0", b.token)
        assertFalse(raw.toString().contains("你好"))
        val received = b.chat.sync().text("你好 Bob")
        assertFalse(received.outgoing)
        assertEquals(a.account.uid, received.peerUid)
        assertEquals(a.chat.identity.address, received.senderAddress)
        assertEquals(1, b.chat.readProjection.unreadCounts[received.conversationKey])
        b.chat.markVisibleRead(b.account.id, setOf(received.id), a.account.uid, "", true) { true }
        assertEquals(null, b.chat.readProjection.unreadCounts[received.conversationKey])
        assertEquals("已读", a.chat.sync().text("你好 Bob").status)
    }

    @Test
    fun groupTextReachesEveryMember() = runBlocking {
        val a = Device("alice")
        val b = Device("bob")
        val c = Device("carol")
        b.chat.register()
        c.chat.register()
        val group = a.chat.createGroup("周末", listOf(b.account.uid, c.account.uid))
        assertEquals(3, group.getJSONArray("members").length())
        a.chat.sendGroupText(group.str("id"), "周六见")
        for (member in listOf(b, c)) {
            val message = member.chat.sync().text("周六见")
            assertEquals("group:${group.str("id")}", message.conversationKey)
            assertEquals(a.chat.identity.address, message.senderAddress)
        }
    }

    @Test
    fun recallAndDeleteForBothReachThePeer() = runBlocking {
        val a = Device("alice")
        val b = Device("bob")
        b.chat.register()
        a.chat.sendText(b.account.uid, "第一条")
        val sent = a.chat.sendText(b.account.uid, "第二条")
        b.chat.sync()
        a.chat.recall(sent.text("第一条"))
        a.chat.deleteMessage(sent.text("第二条"), "both")
        val kinds = b.chat.sync().filter { !it.outgoing }.map { it.payload.str("kind") }
        assertEquals(listOf("recalled", "deleted"), kinds)
    }

    @Test
    fun mediaRoundTripChecksSizeAndHash() = runBlocking {
        val a = Device("alice")
        val b = Device("bob")
        b.chat.register()
        val image = ByteArray(50_000) { (it * 7).toByte() }
        val video = ByteArray(70_000) { (it * 13).toByte() }
        val phases = mutableListOf<String>()
        a.chat.sendMedia(b.account.uid, "", image, "image/png", "a.png", progress = { phases += it.phase })
        a.chat.sendMedia(b.account.uid, "", video, "video/mp4", "a.mp4")
        assertTrue(phases.containsAll(listOf("正在加密", "正在上传", "正在发送")))
        val received = b.chat.sync().filter { !it.outgoing }
        assertArrayEquals(image, b.chat.media(received[0]))
        b.chat.mediaFile(received[1], File(files, "plain"))!!.use { assertArrayEquals(video, it.file.readBytes()) }
        // A descriptor whose hash or size does not match the stored ciphertext is refused.
        fun altered(message: NativeMessage, key: String, value: Any) = message.copy(
            payload = JSONObject(message.payload.toString()).put("media", JSONObject(message.payload.getJSONObject("media").toString()).put(key, value)),
        )
        val c = Device("carol")
        c.chat.register()
        a.chat.sendMedia(c.account.uid, "", image, "image/png", "a.png")
        a.chat.sendMedia(c.account.uid, "", video, "video/mp4", "a.mp4")
        val copies = c.chat.sync().filter { !it.outgoing }
        c.chat.upsert(altered(copies[0], "sha256", "0".repeat(64)))
        c.chat.upsert(altered(copies[1], "size", video.size + 1))
        assertEquals("媒体完整性校验失败", runCatching { c.chat.media(copies[0]) }.exceptionOrNull()?.message)
        assertTrue(runCatching { c.chat.mediaFile(copies[1], File(files, "plain")) }.isFailure)
    }

    @Test
    fun unsentMessageSurvivesARestartAndIsSentOnTheNextSync() = runBlocking {
        var failing = true
        val offline = OkHttpClient.Builder().addInterceptor { chain ->
            if (failing && chain.request().url.encodedPath == "/api/chat/messages") throw IOException("offline")
            chain.proceed(chain.request())
        }.build()
        val a = Device("alice", offline)
        val b = Device("bob")
        b.chat.register()
        assertTrue(runCatching { a.chat.sendText(b.account.uid, "稍后送达") }.isFailure)
        assertEquals("发送失败，点击重试", a.chat.visible().text("稍后送达").status)
        failing = false
        val restarted = a.repository()
        assertEquals("已发送", restarted.sync().text("稍后送达").status)
        assertEquals("稍后送达", b.chat.sync().single().payload.str("text"))
    }

    @Test
    fun refusals() = runBlocking {
        val a = Device("alice")
        val b = Device("bob")
        b.chat.register()
        for (text in listOf("   ", "x".repeat(4001))) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { a.chat.sendText(b.account.uid, text) } }
        }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { a.chat.sendGroupText("not-a-group", "hi") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { a.chat.joinGroup("GRP-12") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { a.chat.manageGroup("../x", "refresh_invite") } }
        // Envelopes changed on the way, or signed by another key, open as "unavailable".
        a.chat.register()
        val target = b.chat.identity.stored
        val forger = ChatIdentity.create()
        val payload = obj("kind" to "text", "text" to "伪造")
        for (change in listOf<(JSONObject) -> Unit>(
            { it.put("ciphertext", b64(unb64(it.getString("ciphertext")).also { bytes -> bytes[0] = (bytes[0] + 1).toByte() })) },
            { it.put("signature", forger.sign("other")) },
        )) {
            val id = uuid()
            val envelope = a.chat.identity.encrypt(payload, target, id).also(change)
            a.chat.api.request("/api/chat/messages", a.token, "POST", obj(
                "from" to a.chat.identity.address, "peerUid" to b.account.uid, "recallId" to id, "messages" to JSONArray().put(envelope),
            ))
        }
        assertEquals(listOf("unavailable", "unavailable"), b.chat.sync().map { it.payload.str("kind") })
        assertEquals("伪造", b.chat.identity.decrypt(a.chat.identity.encrypt(payload, target, uuid())).str("text"))
    }
}
