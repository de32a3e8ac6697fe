/*
 * Checks that envelopes altered after encryption come out of sync as unavailable messages, whether
 * a ciphertext byte was changed or the signature came from another identity. Two devices are built
 * like the app's own sessions. Each has its own secret store and its own media folders under one
 * temporary directory, which is removed after the test.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.stub.BackendServer
import cc.draravan.stub.createAccount
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
    private inner class Device(name: String) {
        val account = createAccount(server, name, "$name@test.example", "password1")
        val token = server.locked { server.newSession(account) }
        val json = obj("id" to account.id, "uid" to account.uid)
        /**
         * The store name carries the person's name, so the two devices keep separate secrets.
         */
        val vault = SecretStore(RuntimeEnvironment.getApplication(), "chat-$name")
        val chat = ChatRepository(
            DraravanApi(server.url, OkHttpClient()), json, token, vault,
            MediaCipherCache(File(files, "cache-${account.uid}"), account.id),
            PendingMediaFiles(File(files, "pending-${account.uid}"), account.id),
        )
    }

    @Test
    fun tamperedOrForgedEnvelopesOpenAsUnavailable() = runBlocking {
        val a = Device("alice")
        val b = Device("bob")
        // Both devices register before bob's stored identity is read as the target.
        b.chat.register()
        a.chat.register()
        val target = b.chat.identity.stored
        val forger = ChatIdentity.create()
        val payload = obj("kind" to "text", "text" to "伪造")
        // The first change adds one to the first ciphertext byte, wrapping through toByte; the
        // second puts in a signature that an unrelated identity made over other text.
        for (change in listOf<(JSONObject) -> Unit>(
            { it.put("ciphertext", b64(unb64(it.getString("ciphertext")).also { bytes -> bytes[0] = (bytes[0] + 1).toByte() })) },
            { it.put("signature", forger.sign("other")) },
        )) {
            val id = uuid()
            val envelope = a.chat.identity.encrypt(payload, target, id).also(change)
            // Posts straight to the messages endpoint, so the altered envelope reaches bob without
            // going through the repository's send path.
            a.chat.api.request("/api/chat/messages", a.token, "POST", obj(
                "from" to a.chat.identity.address, "peerUid" to b.account.uid, "recallId" to id, "messages" to JSONArray().put(envelope),
            ))
        }
        assertEquals(listOf("unavailable", "unavailable"), b.chat.sync().map { it.payload.str("kind") })
        // An unaltered envelope still decrypts, so the failures above come from the changes alone.
        assertEquals("伪造", b.chat.identity.decrypt(a.chat.identity.encrypt(payload, target, uuid())).str("text"))
    }
}
