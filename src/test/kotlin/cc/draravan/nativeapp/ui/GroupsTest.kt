package cc.draravan.nativeapp.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import cc.draravan.nativeapp.AppHarness
import cc.draravan.nativeapp.Screen
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.MediaCipherCache
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.PendingMediaFiles
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The group screens of the app's account (alice), with a friend (bob) driven through his own ChatRepository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupsTest {
    private val app = AppHarness()
    private val files: File = Files.createTempDirectory("groups-test").toFile()

    init {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stop() {
        app.stop()
        files.deleteRecursively()
    }

    @Test
    fun groupCreatedOnTheScreenCarriesATextToAMember() {
        val alice = app.account("alice").also { it.profileSetupRequired = false }
        val bob = app.account("bob").also { it.profileSetupRequired = false }
        app.server.locked {
            alice.friends[bob.id] = ""
            bob.friends[alice.id] = ""
        }
        val bobChat = ChatRepository(
            DraravanApi(app.server.url, OkHttpClient()), obj("id" to bob.id, "uid" to bob.uid), app.server.locked { app.server.newSession(bob) },
            SecretStore(RuntimeEnvironment.getApplication(), "chat-bob"),
            MediaCipherCache(File(files, "cache"), bob.id), PendingMediaFiles(File(files, "pending"), bob.id),
        )
        runBlocking { bobChat.register() }
        app.signIn(alice)
        val activity = app.launch()
        Screen.waitFor(activity, "聊天")
        Screen.click(activity, "群组")
        Screen.waitFor(activity, "创建群组")
        Screen.type(activity, "group-title", "周末")
        Screen.waitFor(activity, "bob")
        Screen.click(activity, "bob")
        Screen.click(activity, "创建群组")
        Screen.waitFor(activity, "周末")
        Screen.click(activity, "周末")
        Screen.click(activity, "进入群聊")
        Screen.waitFor(activity, "chat-input".let { "输入消息" })
        Screen.type(activity, "chat-input", "周六见")
        Screen.click(activity, "chat-send")
        var got = emptyList<NativeMessage>()
        repeat(200) { if (got.isEmpty()) { got = runBlocking { bobChat.sync() }.filter { !it.outgoing }; Screen.settle(2) } }
        assertEquals("周六见", got.single().payload.str("text"))
        assertEquals("group:", got.single().conversationKey.take(6))
    }
}
