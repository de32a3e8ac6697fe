/*
 * Drives the conversation screen end to end under Robolectric. Each test signs alice in, opens her
 * chat with bob from the contacts panel, acts on the Compose UI through Screen, and then checks
 * either what bob's ChatRepository receives or what the screen shows after bob acts. The helpers
 * depend on one another: open() must run first, and it returns the activity that every other
 * helper takes. menu() relies on longPress() finding a long-clickable ancestor, and pick() answers
 * the picker that the previous tap started. JUnit builds a new instance for each test, so every
 * test gets its own harness and temporary directory, and stop() tears both down.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import cc.draravan.nativeapp.AppHarness
import cc.draravan.nativeapp.MainActivity
import cc.draravan.nativeapp.Screen
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.elapse
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.markVisibleRead
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The conversation screen of the app's account (alice) with a friend (bob) driven through his own ChatRepository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationScreenTest {
    /**
     * JUnit creates one instance per test method, so this harness and its server are never shared
     * between tests.
     */
    private val app = AppHarness()

    /**
     * Kotlin runs initializers and init blocks in declaration order, so online() runs before the
     * directory, alice and bob below are created.
     */
    init { online() }

    /**
     * stop() deletes this directory recursively once the harness has stopped.
     */
    private val files: File = Files.createTempDirectory("conversation-test").toFile()
    /**
     * The flag is set on the account before any test calls app.signIn.
     */
    private val alice = app.account("alice").also { it.profileSetupRequired = false }
    /**
     * Built through Peer, so bob shares this test's harness and temporary directory.
     */
    private val bob = Peer("bob")

    @After
    fun stop() {
        // The harness is stopped before its files are removed.
        app.stop()
        files.deleteRecursively()
    }

    /**
     * Every peer made here is bound to the same harness, directory and alice's account;
     * forwardToAnotherFriend builds carol the same way.
     */
    private fun Peer(name: String) = ChatPeer(app, files, name, alice)

    /** The app signed in as alice, in the conversation with bob opened from the contacts panel. */
    private fun open(): MainActivity {
        // Signing in must come before launch so that the first screen is already the signed-in
        // one.
        app.signIn(alice)
        val activity = app.launch()
        // The tab is awaited before it is clicked, because Screen.click acts on whatever is
        // currently present.
        Screen.waitFor(activity, "通讯录")
        Screen.click(activity, "通讯录")
        // The friend's row shows his username and UID.
        Screen.waitFor(activity, "@bob · UID ${bob.account.uid}")
        Screen.click(activity, "@bob · UID ${bob.account.uid}")
        // Waits for the opened conversation's header before returning.
        Screen.waitFor(activity, "UID ${bob.account.uid}")
        // The person looks at it: the window has focus, which Robolectric's setup does not give.
        activity.window.decorView.dispatchWindowFocusChanged(true)
        // Lets the focus change reach Compose before any test starts acting.
        Screen.settle()
        return activity
    }

    /**
     * Types and taps without waiting, so callers wait for the row or for bob's receipt themselves.
     */
    private fun send(activity: MainActivity, text: String) {
        Screen.type(activity, "chat-input", text)
        Screen.click(activity, "chat-send")
    }

    /** Long-presses the row showing `text`. */
    private fun longPress(activity: MainActivity, text: String) {
        // The node holding the text usually carries no long-click action, so the loop climbs
        // parents until one does; checkNotNull throws if no ancestor has one.
        var node: androidx.compose.ui.semantics.SemanticsNode? = Screen.find(activity, text)
        while (node != null && SemanticsActions.OnLongClick !in node.config) node = node.parent
        checkNotNull(node?.config?.get(SemanticsActions.OnLongClick)?.action).invoke()
        Screen.settle()
    }

    /** Opens the message menu of the row showing `text`, as a long press does. */
    private fun menu(activity: MainActivity, text: String) {
        longPress(activity, text)
        // Returns only after the menu's title "消息操作" is shown, so the next click finds its items.
        Screen.waitFor(activity, "消息操作")
    }

    private fun waitUntil(what: String, check: () -> Boolean) {
        // Polls up to 200 times and settles between checks; when the check never passes, the error
        // names what was awaited.
        repeat(200) { if (check()) return; Screen.settle(2) }
        error("$what never happened")
    }

    /** Answers the picker the screen just opened with `file`, as the system picker would. */
    private fun pick(activity: MainActivity, file: File) {
        // Takes the most recent activity started for a result, so pick must directly follow the
        // tap that opened the picker.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Screen.settle()
    }

    /**
     * Any failure of Screen.find, not only a missing label, counts as not shown.
     */
    private fun shows(activity: MainActivity, label: String) = runCatching { Screen.find(activity, label) }.isSuccess

    @Test
    fun textReachesThePeerAndTheReplyShows() {
        // The remark is written under the server lock before open(), so alice's first load already
        // carries it.
        app.server.locked { alice.friends[bob.account.id] = "老同学" }
        val activity = open()
        send(activity, "你好 Bob")
        var got = emptyList<NativeMessage>()
        // got is reassigned on each poll, so after the wait it holds the list that passed the
        // check.
        waitUntil("bob receives") { got = bob.received(); got.isNotEmpty() }
        assertEquals("你好 Bob", got.single().payload.str("text"))
        // Bob reads it: the receipt shows under alice's message.
        runBlocking { bob.chat.markVisibleRead(bob.account.id, setOf(got.single().id), alice.uid, "", true) { true } }
        Screen.waitFor(activity, "已读")
        runBlocking { bob.chat.sendText(alice.uid, "你好 Alice") }
        Screen.waitFor(activity, "你好 Alice")
        // The partner's card, with the remark alice gave him.
        Screen.click(activity, "聊天对象资料")
        Screen.waitFor(activity, "@bob")
        // The card must show bob's name, his UID and the remark set at the start of the test.
        assertTrue(Screen.texts(activity).containsAll(listOf("bob", "UID ${bob.account.uid}", "备注：老同学")))
    }

    @Test
    fun quoteReplyAndSticker() {
        val activity = open()
        runBlocking { bob.chat.sendText(alice.uid, "晚上吃什么") }
        Screen.waitFor(activity, "晚上吃什么")
        menu(activity, "晚上吃什么")
        Screen.click(activity, "引用回复")
        send(activity, "火锅")
        Screen.click(activity, "展开聊天工具")
        Screen.click(activity, "DRARAVAN 贴纸")
        Screen.click(activity, "早安")
        var got = emptyList<NativeMessage>()
        // Waits for both messages, the quoted reply "火锅" and the sticker, before looking either
        // up.
        waitUntil("bob receives both") { got = bob.received(); got.size == 2 }
        val quote = got.first { it.payload.str("text") == "火锅" }.payload.getJSONObject("reply")
        assertTrue(quote.toString(), "晚上吃什么" in quote.toString())
        // The sticker labelled "早安" is expected to go out with the id "daily01".
        assertEquals("daily01", got.first { it.payload.has("sticker") }.payload.getJSONObject("sticker").str("id"))
    }

    @Test
    fun deleteForMeForBothAndRecall() {
        val activity = open()
        // Each send waits for its row before the next one, so the three rows exist in order before
        // any menu opens.
        for (text in listOf("一", "二", "三")) {
            send(activity, text)
            Screen.waitFor(activity, text)
        }
        // All three must reach bob before the deletions start, so deleting one only for alice
        // cannot stop it from arriving.
        waitUntil("bob receives all") { bob.received().size == 3 }
        menu(activity, "一")
        Screen.click(activity, "删除")
        Screen.click(activity, "仅为我删除")
        menu(activity, "二")
        Screen.click(activity, "删除")
        Screen.click(activity, "同时为对方删除")
        // Choosing "同时为对方删除" opens a second confirmation, which "为双方删除" answers.
        Screen.click(activity, "为双方删除")
        menu(activity, "三")
        Screen.click(activity, "撤回（5 分钟内）")
        // Each leaves its row to a deleted or recalled stand-in.
        waitUntil("all three leave the screen") { Screen.texts(activity).none { it == "一" || it == "二" || it == "三" } }
        // Only the deletion for both and the recall reach bob.
        assertEquals(listOf("deleted", "recalled"), bob.received().map { it.payload.str("kind") }.filter { it != "text" })
    }

    @Test
    fun emptyOverlongAndOversizeAreRefused() {
        val activity = open()
        Screen.type(activity, "chat-input", "   ")
        // Input made only of spaces leaves the send button disabled.
        assertFalse(Screen.enabled(activity, "chat-send"))
        // 4001 characters is one over the limit named in the dialog.
        send(activity, "x".repeat(4001))
        Screen.waitFor(activity, "4000 字的消息")
        Screen.click(activity, "知道了")
        // setLength extends the file to 100,000,001 bytes without writing any content.
        val huge = File(files, "huge.mp4").also { RandomAccessFile(it, "rw").use { file -> file.setLength(100_000_001) } }
        Screen.click(activity, "展开聊天工具")
        Screen.click(activity, "选择视频")
        pick(activity, huge)
        Screen.waitFor(activity, "视频超过大小限制")
        // Neither the refused text nor the refused video reaches bob.
        assertEquals(emptyList<NativeMessage>(), bob.received())
    }

    @Test
    fun forwardToAnotherFriend() {
        // carol is made before open() so she is already alice's friend when the forward list
        // loads.
        val carol = Peer("carol")
        val activity = open()
        runBlocking { bob.chat.sendText(alice.uid, "周五聚餐") }
        Screen.waitFor(activity, "周五聚餐")
        menu(activity, "周五聚餐")
        Screen.click(activity, "转发")
        Screen.waitFor(activity, "转发给好友")
        Screen.click(activity, "carol · UID ${carol.account.uid}")
        Screen.waitFor(activity, "确认转发给 carol？")
        Screen.click(activity, "确认")
        var got = emptyList<NativeMessage>()
        waitUntil("carol receives") { got = carol.received(); got.isNotEmpty() }
        assertTrue(got.single().payload.toString(), "周五聚餐" in got.single().payload.toString())
        // In the chat list carol's chat, the newest, comes first until bob's is pinned.
        Screen.click(activity, "返回")
        Screen.click(activity, "聊天")
        Screen.waitFor(activity, "carol")
        // A lambda is used so that each call reads the current screen; only the two names are
        // kept, in on-screen order.
        val order = { Screen.texts(activity).filter { it == "bob" || it == "carol" } }
        assertEquals(listOf("carol", "bob"), order())
        // Pinning bob moves him above carol; unpinning returns carol, whose chat is the newest, to
        // the top.
        for ((action, first) in listOf("置顶" to "bob", "取消置顶" to "carol")) {
            longPress(activity, "bob")
            Screen.click(activity, action)
            assertEquals(first, order().first())
        }
    }

    @Test
    fun thePeersTypingShowsInTheTitle() {
        val activity = open()
        waitUntil("the typing indicator shows") {
            // The same typing activity, with sequence 1, is posted again on every poll until the
            // title shows the indicator.
            runBlocking { bob.chat.api.request("/api/chat/activity", bob.token, "POST", obj("peerUid" to alice.uid, "state" to "typing", "deviceId" to "bob-phone", "sequence" to 1)) }
            "对方正在输入…" in Screen.texts(activity)
        }
    }

    @Test
    fun photoThroughTheEditorAndVideoAreSentAndThePhotoIsViewed() {
        val activity = open()
        val photo = File(files, "photo.png").also { file ->
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        Screen.click(activity, "展开聊天工具")
        Screen.click(activity, "选择聊天图片")
        pick(activity, photo)
        // The pending attachment is expected to read image/jpeg even though the picked file is a
        // PNG.
        Screen.waitFor(activity, "待发送：image/jpeg")
        Screen.click(activity, "编辑")
        Screen.waitFor(activity, "编辑图片")
        // The composer's send button comes first; the editor's is the second "发送".
        Screen.click(activity, "发送", 1)
        // The clip is 40,000 bytes of the repeating pattern index % 251, not real video.
        val movie = File(files, "clip.mp4").also { it.writeBytes(ByteArray(40_000) { index -> (index % 251).toByte() }) }
        // There is no second tap on "展开聊天工具", so the test expects the tools to stay open after the
        // photo is sent.
        Screen.click(activity, "选择视频")
        pick(activity, movie)
        Screen.waitFor(activity, "待发送：video/mp4")
        Screen.click(activity, "发送附件")
        // Passes only when bob's kinds are exactly image followed by video.
        waitUntil("bob receives both") { bob.received().map { it.payload.str("kind") } == listOf("image", "video") }
        waitUntil("the photo shows") { shows(activity, "聊天图片") }
        Screen.click(activity, "聊天图片")
        // "1 / 1" is the viewer's position indicator for the single image.
        Screen.waitFor(activity, "1 / 1")
    }

    @Test
    fun voiceMessageIsRecordedAndSent() {
        val application = RuntimeEnvironment.getApplication()
        // The permission is granted before the voice button is tapped, so no permission request
        // interrupts recording.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = open()
        Screen.click(activity, "展开聊天工具")
        Screen.click(activity, "chat-voice")
        // Robolectric's recorder writes nothing: the test stands in for the microphone's file.
        lateinit var clip: File
        // Polls the cache directory for a file whose name starts with "voice-" and keeps it in
        // clip.
        waitUntil("the recorder opens its file") { application.cacheDir.listFiles().orEmpty().firstOrNull { it.name.startsWith("voice-") }?.also { clip = it } != null }
        val sound = ByteArray(6_000) { (it % 97).toByte() }
        clip.writeBytes(sound)
        // AAC at 44,100 Hz, one channel, with a duration of 1,500,000 µs, which is 1.5 s.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1).apply { setLong(MediaFormat.KEY_DURATION, 1_500_000) }
        // Registers the format and bytes for the clip's path, so a MediaExtractor opened on that
        // file reads this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.absolutePath), format, sound)
        waitUntil("the recording is ready") { shows(activity, "chat-recording-ready") }
        // A clip shorter than 600 ms is refused; the device's clock moves on past that.
        elapse(700)
        Screen.click(activity, "完成录音")
        waitUntil("bob receives the voice message") { bob.received().any { it.payload.str("kind") == "voice" } }
    }

    @Test
    fun failedMessageIsResentFromItsRow() {
        val activity = open()
        // Alice's device drops off the server, so the submit is refused and the message waits for her.
        val device = app.server.locked { app.server.devices.first { it.accountId == alice.id }.also { app.server.devices.remove(it) } }
        send(activity, "稍后再发")
        Screen.waitFor(activity, "发送失败，点击重试")
        // The device is restored before the retry tap, so the resend is accepted.
        app.server.locked { app.server.devices += device }
        // Tapping the failed row resends the message.
        Screen.click(activity, "稍后再发")
        var got = emptyList<NativeMessage>()
        waitUntil("bob receives") { got = bob.received(); got.isNotEmpty() }
        assertEquals("稍后再发", got.single().payload.str("text"))
        waitUntil("the failure leaves the row") { Screen.texts(activity).none { "发送失败" in it } }
    }

    @Test
    fun multiSelectedMessagesAreDeletedForMe() {
        val activity = open()
        for (text in listOf("四", "五")) {
            send(activity, text)
            Screen.waitFor(activity, text)
        }
        // Both must reach bob first, so the later assertion shows that deleting only for alice
        // does not touch his copies.
        waitUntil("bob receives both") { bob.received().size == 2 }
        menu(activity, "四")
        Screen.click(activity, "多选消息")
        // In selection a tap on a row adds it.
        Screen.click(activity, "五")
        Screen.waitFor(activity, "已选择 2 条")
        Screen.click(activity, "删除")
        Screen.click(activity, "仅为我删除")
        waitUntil("both leave the screen") { Screen.texts(activity).none { it == "四" || it == "五" } }
        // Bob still holds both texts, in the order they were sent.
        assertEquals(listOf("四", "五"), bob.received().map { it.payload.str("text") })
    }

    @Test
    fun earlierHistoryIsAskedForAndSearchFindsAMessage() {
        val activity = open()
        runBlocking {
            bob.chat.sendText(alice.uid, "车票已订")
            bob.chat.sendText(alice.uid, "明天见")
        }
        Screen.waitFor(activity, "明天见")
        // The replacement's sync hands a device everything, so nothing earlier comes; the rows stay.
        Screen.click(activity, "加载更早消息")
        // Both of bob's messages stay on screen after "加载更早消息".
        assertTrue(Screen.texts(activity).containsAll(listOf("车票已订", "明天见")))
        Screen.click(activity, "搜索聊天记录")
        Screen.type(activity, "关键词", "车票")
        // A result row names the sender; only the match is listed.
        Screen.waitFor(activity, "UID ${bob.account.uid} · ")
        // Exactly one result row is shown for "车票", so "明天见" is not listed.
        assertEquals(1, Screen.texts(activity).count { it.startsWith("UID ${bob.account.uid} · ") })
    }

    @Test
    fun autoDeleteTimerIsSetChangedAndSwitchedOffForBothSides() {
        val activity = open()
        Screen.click(activity, "双方聊天自动删除")
        Screen.waitFor(activity, "7 天")
        // Each change, the first and those to an active timer, is the one bob's side reads.
        for ((choice, days) in listOf("7 天" to 7, "30 天" to 30, "关闭" to 0)) {
            Screen.click(activity, choice)
            Screen.click(activity, "确认")
            Screen.waitFor(activity, "$choice ✓")
            val policy = runBlocking { bob.chat.api.request("/api/chat/conversations/${alice.uid}/auto-delete", bob.token) }.getJSONObject("policy")
            // For example, "30 天" must read as [30, "scheduled"], and "关闭" as [0, "off"].
            assertEquals(listOf(days, if (days == 0) "off" else "scheduled"), listOf(policy.getInt("days"), policy.str("status")))
        }
    }

    @Test
    fun aMemberTranslatesAMessageAfterConsenting() {
        // alice is marked as a member before open(), so the translate action is offered.
        alice.blueActive = true
        val activity = open()
        runBlocking { bob.chat.sendText(alice.uid, "Good morning") }
        Screen.waitFor(activity, "Good morning")
        menu(activity, "Good morning")
        Screen.click(activity, "翻译此消息")
        Screen.waitFor(activity, "我同意将上述内容交给 AI 翻译")
        // Translation stays disabled until the consent control is ticked.
        assertFalse(Screen.enabled(activity, "翻译此消息"))
        Screen.click(activity, "chat-translation-consent")
        Screen.click(activity, "翻译此消息")
        // The job is polled on the device's clock.
        waitUntil("the translation shows") { elapse(750); Screen.texts(activity).any { "AI 翻译" in it } }
        // The replacement's translation is the text behind its target language.
        assertTrue(Screen.texts(activity).toString(), Screen.texts(activity).any { it.startsWith("[") && it.endsWith("Good morning") })
    }

    @Test
    fun aiDraftsAReplyIntoTheComposer() {
        val activity = open()
        runBlocking { bob.chat.sendText(alice.uid, "明天几点见？") }
        Screen.waitFor(activity, "明天几点见？")
        menu(activity, "明天几点见？")
        Screen.click(activity, "AI 回复")
        Screen.waitFor(activity, "生成草稿")
        // Screen.tick is called after the sheet shows and before "生成草稿" is clicked.
        Screen.tick(activity)
        Screen.click(activity, "生成草稿")
        // Each poll moves the device clock forward by 750 ms until "使用" is enabled.
        waitUntil("the draft is ready") { elapse(750); Screen.enabled(activity, "使用") }
        Screen.click(activity, "使用")
        // Using the draft puts "收到：明天几点见？" into the composer.
        Screen.waitFor(activity, "收到：明天几点见？")
        // A draft only: nothing is sent.
        assertEquals(emptyList<NativeMessage>(), bob.received())
    }
}
