package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppHarness
import cc.draravan.nativeapp.MainActivity
import cc.draravan.nativeapp.Screen
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.elapse
import cc.draravan.nativeapp.waitAdvancing
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The group screens of the app's account (alice), with other accounts driven through their own ChatRepository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupsTest {
    private val app = AppHarness()
    private val files: File = Files.createTempDirectory("groups-test").toFile()

    init { online() }

    private val alice = app.account("alice").also { it.profileSetupRequired = false }
    private val bob = ChatPeer(app, files, "bob", alice)
    private lateinit var aliceToken: String

    @After
    fun stop() {
        app.stop()
        files.deleteRecursively()
    }

    /** The app signed in as alice, on the groups screen, where she has just created `title` with bob. */
    private fun created(title: String): MainActivity {
        aliceToken = app.signIn(alice)
        val activity = app.launch()
        Screen.waitFor(activity, "聊天")
        Screen.click(activity, "群组")
        Screen.waitFor(activity, "创建群组")
        Screen.type(activity, "group-title", title)
        Screen.waitFor(activity, "bob")
        Screen.click(activity, "bob")
        Screen.click(activity, "创建群组")
        Screen.waitFor(activity, title)
        return activity
    }

    private fun group() = app.server.locked { app.server.groups.single() }

    private fun waitUntil(what: String, check: () -> Boolean) {
        repeat(200) { if (check()) return; Screen.settle(2) }
        error("$what never happened")
    }

    @Test
    fun groupCreatedOnTheScreenCarriesATextToAMember() {
        val activity = created("周末")
        Screen.click(activity, "周末")
        Screen.click(activity, "进入群聊")
        Screen.waitFor(activity, "输入消息")
        Screen.type(activity, "chat-input", "周六见")
        Screen.click(activity, "chat-send")
        var got = emptyList<NativeMessage>()
        waitUntil("bob receives") { got = runBlocking { bob.chat.sync() }.filter { !it.outgoing }; got.isNotEmpty() }
        assertEquals("周六见", got.single().payload.str("text"))
        assertEquals("group:", got.single().conversationKey.take(6))
        // Bob's reply reaches the chat and the chat list at the app's next sync, a second on the device's clock.
        runBlocking { bob.chat.sendGroupText(group().id, "好的") }
        waitAdvancing(activity, "好的")
        Screen.click(activity, "返回")
        Screen.waitFor(activity, "好的")
        // The contacts' group sheet counts the members and names alice's role.
        Screen.click(activity, "通讯录")
        Screen.click(activity, "我的群聊")
        Screen.waitFor(activity, "2 位成员，群主")
    }

    @Test
    fun aJoinRequestIsApprovedAndAnAccountInvitedByUid() {
        val carol = ChatPeer(app, files, "carol")
        val dave = ChatPeer(app, files, "dave")
        val activity = created("读书会")
        Screen.click(activity, "读书会")
        Screen.waitFor(activity, "群组资料")
        // Carol asks by the group's number, as the app's join does.
        assertTrue(runBlocking { carol.chat.joinGroup(group().groupUid) }.optBoolean("pending"))
        // The contacts loop reloads the groups every fifteen seconds of the device's clock.
        waitUntil("the request shows") { elapse(15_000); "通过" in Screen.texts(activity) }
        Screen.click(activity, "通过")
        waitUntil("carol is a member") { carol.address in group().members }
        // The member list follows without reopening the profile.
        Screen.waitFor(activity, "成员 · UID ${carol.account.uid}")
        Screen.type(activity, "group-invite-uid", dave.account.uid)
        Screen.click(activity, "邀请")
        waitUntil("dave is a member") { dave.address in group().members }
        Screen.waitFor(activity, "成员 · UID ${dave.account.uid}")
        assertEquals(listOf("读书会"), runBlocking { dave.chat.groups() }.map { it.str("name") })
    }

    @Test
    fun anAdminIsSetTheAnnouncementSavedAndTheGroupMuted() {
        val activity = created("读书会")
        Screen.click(activity, "读书会")
        // Bob's row is the only one with "管理": alice's own has none.
        Screen.waitFor(activity, "成员 · UID ${bob.account.uid}")
        Screen.click(activity, "管理")
        Screen.click(activity, "设为管理员")
        Screen.click(activity, "确认")
        Screen.waitFor(activity, "管理员 · UID ${bob.account.uid}")
        Screen.type(activity, "group-announcement", "本周读第三章")
        Screen.click(activity, "保存群公告")
        waitUntil("bob reads the announcement") { runBlocking { bob.chat.groups() }.single().str("announcement") == "本周读第三章" }
        // The mute switch is the only one on the profile.
        Screen.tick(activity)
        val muted = { runBlocking { DraravanApi(app.server.url).request("/api/notifications/group-preferences", aliceToken) }.getJSONArray("mutedGroupIds").toString() }
        waitUntil("the group is muted") { group().id in muted() }
    }
}
