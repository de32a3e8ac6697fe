package cc.draravan.nativeapp.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.Screen
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.str
import cc.draravan.stub.BackendServer
import cc.draravan.stub.createAccount
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

// Accounts against the server replacement, each signed in through its own AppModel; the
// conversation and group screens are shown as the root shows them and driven through their
// semantics, as a person would use them.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationTest {
    private val server = BackendServer().start()
    private val app = RuntimeEnvironment.getApplication()

    init {
        // Robolectric's default network has no internet capability; the chat refuses to send without it.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stop() {
        // Each app leaves as the system would end it: screens destroyed, the model cleared.
        users.forEach { user ->
            user.screens.forEach { it.pause().stop().destroy() }
            androidx.lifecycle.ViewModelStore().apply { put("model", user.model) }.clear()
        }
        idle()
        server.stop()
    }

    private val users = mutableListOf<User>()

    private inner class User(val name: String, member: Boolean = false) {
        val account = createAccount(server, name, "$name@test.example", "password1").also { it.blueActive = member }
        val model = AppModel(app, false, SecretStore(app, "conversation-$name").also { it.put("server", server.url) })
        lateinit var activity: Activity
        val screens = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()

        init {
            users += this
            model.login("$name@test.example", "password1", "")
            await { model.state.value.account != null }
            // Signing in enables this device for encrypted chat.
            await { server.locked { server.devices.any { it.accountId == account.id } } }
        }

        val state get() = model.state.value

        fun friend(other: User): JSONObject {
            await { state.friends.any { it.str("uid") == other.account.uid } }
            return state.friends.first { it.str("uid") == other.account.uid }
        }

        private fun show(content: @androidx.compose.runtime.Composable () -> Unit) {
            // Compose keeps a per-thread frame dispatcher from an earlier test's Choreographer (as AppHarness clears it).
            (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
            cc.draravan.nativeapp.freshCompose()
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            screens += controller
            activity = controller.get()
            activity.let { it as ComponentActivity }.setContent(content = content)
            idle()
            // The person is looking at it: the window has focus.
            controller.windowFocusChanged(true)
            idle()
        }

        fun open(peer: JSONObject?, group: JSONObject? = null) = show {
            val state by model.state.collectAsState()
            ConversationScreen(model, state, peer, group) {}
        }

        fun openGroupTools(group: JSONObject?) = show {
            val state by model.state.collectAsState()
            GroupToolsScreen(model, state, group, {}) {}
        }

        /** Every semantics node on screen, dialogs and popups included. */
        fun nodes(): List<SemanticsNode> {
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
            fun owner(context: android.content.Context?): android.content.Context? =
                if (context is Activity || context !is android.content.ContextWrapper) context else owner(context.baseContext)
            val mine = views.filterIsInstance<View>().filter { owner(it.context) == activity }
            return (listOf(activity.window.decorView) + mine).distinct().flatMap { root ->
                Screen.roots(root).flatMap { owner ->
                    val all = mutableListOf<SemanticsNode>()
                    fun walk(node: SemanticsNode) {
                        all += node
                        node.children.forEach(::walk)
                    }
                    walk(owner.semanticsOwner.unmergedRootSemanticsNode)
                    all
                }
            }
        }

        fun texts(): List<String> = nodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.InputText)?.text)
        }

        fun shows(text: String) = texts().any { it.contains(text) }
        fun tagged(tag: String): SemanticsNode = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        private fun find(text: String): SemanticsNode? = nodes().lastOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
        }
        fun labelled(text: String): SemanticsNode {
            runCatching { await(10_000) { find(text) != null } }.onFailure { error("no $text in ${texts()}") }
            return find(text)!!
        }

        private fun act(node: SemanticsNode, action: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<() -> Boolean>>) {
            // A label sits inside its control: the nearest ancestor with the action takes it.
            var target: SemanticsNode? = node
            while (target != null && target.config.getOrNull(action) == null) target = target.parent
            target!!.config[action].action!!.invoke()
            idle()
        }

        fun click(node: SemanticsNode) = act(node, SemanticsActions.OnClick)
        fun click(text: String) = click(labelled(text))
        fun longPress(text: String) = act(labelled(text), SemanticsActions.OnLongClick)
        fun type(text: String, tag: String = "chat-input") {
            // The field takes text once its draft has loaded.
            await { nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag && it.config.getOrNull(SemanticsActions.SetText) != null } }
            tagged(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            idle()
        }
        fun typeInto(field: SemanticsNode, text: String) {
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            idle()
        }
        fun send(text: String) {
            type(text)
            click(tagged("chat-send"))
        }

        /** Answers the picker the screen just opened with a file, as the system picker would. */
        fun pick(file: File) {
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idle()
        }

        /** Waits while this app syncs now and then, as its foreground loop would. */
        fun awaitSynced(condition: () -> Boolean) {
            var next = 0L
            await(40_000) {
                if (System.currentTimeMillis() >= next) {
                    model.refreshMessages()
                    next = System.currentTimeMillis() + 500
                }
                condition()
            }
        }
    }

    private fun befriend(vararg users: User) {
        server.locked {
            for (a in users) for (b in users) if (a !== b) a.account.friends[b.account.id] = ""
        }
        users.forEach { it.model.refresh() }
    }

    /** Lets the main thread run what is due, its clock moving on as a device's would. */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

    private fun await(timeout: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: " + users.joinToString("\n") { "${it.name}: ${runCatching { it.texts() }.getOrNull()} err=${it.state.error} notice=${it.state.notice}" } }
            idle()
            Thread.sleep(20)
        }
    }

    /** Two friends, each with their conversation open. */
    private fun pair(aliceMember: Boolean = false, bobMember: Boolean = false): Pair<User, User> {
        val alice = User("alice", aliceMember)
        val bob = User("bob", bobMember)
        befriend(alice, bob)
        alice.open(alice.friend(bob))
        bob.open(bob.friend(alice))
        return alice to bob
    }

    @Test
    fun textIsSentReadAndAcknowledged() {
        val (alice, bob) = pair()
        alice.send("你好 Bob")
        bob.awaitSynced { bob.shows("你好 Bob") }
        // Bob has it on screen, so his app reports it read and Alice sees the receipt.
        alice.awaitSynced { alice.shows("已读") }
        await { alice.tagged("chat-input").config.getOrNull(SemanticsProperties.InputText)?.text.orEmpty().isEmpty() }
    }

    @Test
    fun quoteReplyAndSticker() {
        val (alice, bob) = pair()
        alice.send("周六去爬山吗")
        bob.awaitSynced { bob.shows("周六去爬山吗") }
        bob.longPress("周六去爬山吗")
        bob.click("引用回复")
        bob.send("好啊")
        alice.awaitSynced { alice.shows("好啊") }
        // The reply comes with the quoted message above it.
        await {
            alice.state.messages.filter { it.payload.str("text") == "好啊" }
                .any { reply -> alice.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat-quote-${reply.chatUiKey}" } }
        }
        bob.click("展开聊天工具")
        bob.click("DRARAVAN 贴纸")
        val sticker = cc.draravan.nativeapp.domain.ChatStickers.catalog.first { it.series == "daily" }
        bob.click(bob.nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(sticker.title) })
        alice.awaitSynced { alice.state.messages.any { it.payload.optJSONObject("sticker")?.str("id") == sticker.id } }
        await { alice.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(sticker.title) } }
    }

    @Test
    fun photoThroughTheEditorAndVideoAreSentAndTheImageIsViewed() {
        val (alice, bob) = pair()
        val photo = File(app.cacheDir, "photo.png").also { file ->
            val bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }
            file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        alice.click("展开聊天工具")
        alice.click("选择聊天图片")
        alice.pick(photo)
        await { alice.shows("待发送：image/jpeg") }
        alice.click("编辑")
        await { alice.shows("编辑图片") }
        alice.click("发送")
        bob.awaitSynced { bob.state.messages.any { it.payload.str("kind") == "image" } }
        await { bob.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("聊天图片") } }
        bob.click("聊天图片")
        await { bob.shows("1 / 1") && bob.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat-gallery-current-image" } }

        val movie = File(app.cacheDir, "clip.mp4").also { it.writeBytes(ByteArray(40_000) { index -> (index % 251).toByte() }) }
        alice.click("选择视频")
        alice.pick(movie)
        await { alice.shows("待发送：video/mp4") }
        alice.click("发送附件")
        bob.awaitSynced { bob.state.messages.any { it.payload.str("kind") == "video" } }
        await { bob.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("播放视频") } }
    }

    @Test
    fun voiceMessageIsRecordedAndSent() {
        val (alice, bob) = pair()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        alice.click("展开聊天工具")
        alice.click(alice.tagged("chat-voice"))
        // Robolectric's recorder writes nothing: the test stands in for the microphone's file.
        lateinit var clip: File
        await { app.cacheDir.listFiles().orEmpty().firstOrNull { it.name.startsWith("voice-") }?.also { clip = it } != null }
        clip.writeBytes(ByteArray(6_000) { (it % 97).toByte() })
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(clip.absolutePath),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1).apply { setLong(MediaFormat.KEY_DURATION, 1_500_000) },
            ByteArray(6_000) { (it % 97).toByte() },
        )
        await { alice.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat-recording-ready" } }
        // A clip shorter than 600 ms is refused; the device's clock moves on past that.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
        alice.click("完成录音")
        bob.awaitSynced { bob.shows("语音 1 秒") }
    }

    @Test
    fun failedMessageIsResent() {
        val (alice, bob) = pair()
        // Alice's device drops off the server, so the submit is refused and the message stays hers to resend.
        val device = server.locked { server.devices.first { it.accountId == alice.account.id }.also { server.devices.remove(it) } }
        alice.send("稍后再发")
        await { alice.shows("发送失败，点击重试") }
        server.locked { server.devices += device }
        alice.click("稍后再发")
        bob.awaitSynced { bob.shows("稍后再发") }
        alice.awaitSynced { !alice.shows("发送失败") }
    }

    @Test
    fun messagesAreDeletedRecalledAndMultiSelected() {
        val (alice, bob) = pair()
        listOf("一", "二", "三", "四", "五").forEach { alice.send(it); await { alice.state.messages.any { m -> m.payload.str("text") == it && m.seq > 0 } } }
        bob.awaitSynced { bob.shows("五") }

        alice.longPress("一")
        alice.click("删除")
        await { alice.labelled("仅为我删除").config.getOrNull(SemanticsProperties.Disabled) == null }
        alice.click("仅为我删除")
        await { !alice.texts().contains("一") }

        alice.longPress("二")
        alice.click("删除")
        await { alice.labelled("同时为对方删除").config.getOrNull(SemanticsProperties.Disabled) == null }
        alice.click("同时为对方删除")
        alice.click("为双方删除")
        bob.awaitSynced { !bob.texts().contains("二") }

        alice.longPress("三")
        alice.click("撤回（5 分钟内）")
        await { alice.shows("你撤回了一条消息") }
        bob.awaitSynced { bob.shows("对方撤回了一条消息") }

        alice.longPress("四")
        alice.click("多选消息")
        val five = alice.state.messages.first { it.payload.str("text") == "五" }
        alice.click(alice.tagged("chat-select-${five.chatUiKey}"))
        await { alice.shows("已选择 2 条") }
        alice.click("删除")
        await { alice.labelled("仅为我删除").config.getOrNull(SemanticsProperties.Disabled) == null }
        alice.click("仅为我删除")
        await { !alice.texts().contains("四") && !alice.texts().contains("五") }
        assertTrue(bob.texts().contains("一"))
    }

    @Test
    fun messageIsForwardedToAnotherFriend() {
        val alice = User("alice")
        val bob = User("bob")
        val carol = User("carol")
        befriend(alice, bob, carol)
        alice.open(alice.friend(bob))
        bob.open(bob.friend(alice))
        alice.send("会议改到三点")
        bob.awaitSynced { bob.shows("会议改到三点") }
        bob.friend(carol)
        bob.longPress("会议改到三点")
        bob.click("转发")
        bob.click(bob.nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains("UID ${carol.account.uid}") } })
        bob.click("确认")
        carol.awaitSynced { carol.state.messages.any { it.payload.str("text") == "会议改到三点" && !it.outgoing && it.peerUid == bob.account.uid } }
    }

    @Test
    fun earlierHistoryLoadsAndSearchFindsIt() {
        val (alice, bob) = pair()
        alice.send("旧消息：车票已订")
        bob.awaitSynced { bob.shows("车票已订") }
        bob.click("加载更早消息")
        await { bob.state.notice in setOf("没有更早的可用记录", "已加载历史记录") }
        bob.click("搜索聊天记录")
        bob.typeInto(bob.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && it.config.getOrNull(SemanticsProperties.TestTag) != "chat-input" }, "车票")
        // The match is listed in the dialog's result list, keyed by the message.
        val found = bob.state.messages.first { it.payload.str("text") == "旧消息：车票已订" }
        await {
            bob.nodes().any { node -> node.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke(found.chatUiKey) == 0 }
        }
    }

    @Test
    fun peerSeesTheTypingIndicator() {
        val (alice, bob) = pair()
        alice.type("我在想")
        await { bob.shows("对方正在输入…") }
        alice.type("")
        await { !bob.shows("对方正在输入…") }
    }

    @Test
    fun autoDeleteTimerIsAgreedForBoth() {
        val (alice, bob) = pair()
        alice.click("双方聊天自动删除")
        await { alice.shows("7 天") }
        alice.click("7 天")
        alice.click("确认")
        await { alice.shows("7 天 ✓") }
        bob.click("双方聊天自动删除")
        await { bob.shows("7 天 ✓") }
    }

    @Test
    fun messageIsTranslatedForAMember() {
        val (alice, bob) = pair(bobMember = true)
        alice.send("Good morning")
        bob.awaitSynced { bob.shows("Good morning") }
        bob.longPress("Good morning")
        bob.click("翻译此消息")
        await { bob.shows("我同意将上述内容交给 AI 翻译") }
        bob.click(bob.tagged("chat-translation-consent"))
        bob.click("翻译此消息")
        await { bob.shows("AI 翻译") }
    }

    @Test
    fun groupIsCreatedJoinedWithApprovalManagedAndInvitedTo() {
        val alice = User("alice")
        val bob = User("bob")
        val carol = User("carol")
        val dave = User("dave")
        befriend(alice, bob)
        alice.friend(bob)
        alice.openGroupTools(null)
        alice.type("周末登山", tag = "group-title")
        alice.click(bob.account.username)
        alice.click("创建群组")
        await { alice.state.groups.size == 1 }
        val group = alice.state.groups.single()
        assertEquals(2, group.getJSONArray("members").length())

        // Carol asks to join by number; Alice approves in the group's profile.
        carol.openGroupTools(null)
        carol.type(group.str("uid"), tag = "group-number")
        carol.click("申请加入")
        await { carol.state.notice.contains("等待管理员通过") }
        alice.model.manageGroup(group.str("id"), "update", JSONObject())
        alice.openGroupTools(group)
        await { alice.shows("通过") }
        alice.click("通过")
        await { alice.state.groups.single().getJSONArray("members").length() == 3 }

        // Invite Dave by UID, make Bob an admin, and post an announcement.
        dave.model.refreshMessages()
        alice.type(dave.account.uid, tag = "group-invite-uid")
        alice.click("邀请")
        await { alice.state.groups.single().getJSONArray("members").length() == 4 }
        await { alice.shows("UID ${bob.account.uid}") }
        alice.click(alice.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "管理" } }.first())
        alice.click("设为管理员")
        alice.click("确认")
        await { alice.state.groups.single().getJSONArray("admins").length() == 1 }
        alice.type("周六七点集合", tag = "group-announcement")
        alice.click("保存群公告")
        await { alice.state.groups.single().str("announcement") == "周六七点集合" }
    }

    @Test
    fun groupTextReachesMembersAndTheGroupCanBeMuted() {
        val alice = User("alice")
        val bob = User("bob")
        befriend(alice, bob)
        alice.friend(bob)
        alice.model.createGroup("读书会", listOf(bob.account.uid))
        await { alice.state.groups.size == 1 }
        val group = alice.state.groups.single()
        alice.open(null, group)
        alice.send("本周读第三章")
        bob.model.refreshMessages()
        bob.awaitSynced { bob.state.messages.any { it.payload.str("text") == "本周读第三章" && it.conversationKey == "group:${group.str("id")}" } }
        // Bob finds the group by its number; being a member already, he has it at once.
        bob.model.joinGroup(group.str("uid"))
        await { bob.state.groups.size == 1 }
        bob.openGroupTools(bob.state.groups.single())
        await { bob.shows("群消息免打扰") }
        bob.click(bob.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null })
        await { group.str("id") in bob.state.mutedChatGroups || bob.state.notice == "已开启群消息免打扰" }
    }

    @Test
    fun emptyOverlongAndOversizeAreRefused() {
        val (alice, bob) = pair()
        assertTrue(alice.tagged("chat-send").config.getOrNull(SemanticsProperties.Disabled) != null)
        alice.send("长".repeat(4001))
        await { alice.state.error.contains("4000") }
        val huge = File(app.cacheDir, "huge.mp4").also { RandomAccessFile(it, "rw").use { file -> file.setLength(100_000_001) } }
        alice.click("展开聊天工具")
        alice.click("选择视频")
        alice.pick(huge)
        await { alice.shows("视频超过大小限制") }
        assertFalse(bob.state.messages.any { !it.outgoing })
    }
}
