package cc.draravan.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.MediaCipherCache
import cc.draravan.nativeapp.domain.PendingMediaFiles
import cc.draravan.nativeapp.domain.SocialRepository
import cc.draravan.stub.Account
import java.io.File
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

/** A second person, on a chat device of their own, driven through the app's repositories. */
internal class SocialPeer(app: AppHarness, name: String) {
    val account = app.account(name)
    val token = app.server.locked { app.server.newSession(account) }
    private val files: File = Files.createTempDirectory("peer-$name").toFile()
    val chat = ChatRepository(
        DraravanApi(app.server.url), obj("id" to account.id, "uid" to account.uid), token,
        SecretStore(RuntimeEnvironment.getApplication(), "peer-$name"),
        MediaCipherCache(File(files, "cache"), account.id), PendingMediaFiles(File(files, "pending"), account.id),
    )
    val social by lazy { runBlocking { chat.register() }; SocialRepository(chat.api, chat.identity, token) }

    fun post(text: String): String = runBlocking { social.create(text, "") }.str("id")
}

/** A signed-in account past its profile setup, restored by the app at launch. */
internal fun AppHarness.member(name: String): Account = account(name).also { server.locked { it.profileSetupRequired = false }; signIn(it) }

/** Answers the picker the app opened last with [file], as the system's content picker would. */
internal fun pick(activity: Activity, file: File) {
    val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker was opened" }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    Screen.settle()
}

/** Whether a node on screen shows [label] as text, description or test tag. */
internal fun shows(activity: Activity, label: String) = runCatching { Screen.find(activity, label) }.isSuccess

/** Lets the app work until [text] is gone from the screen, for at most ten seconds. */
internal fun waitGone(activity: Activity, text: String) {
    repeat(200) { if (Screen.texts(activity).none { text in it }) return; Screen.settle(1) }
    error("\"$text\" stayed: ${Screen.texts(activity)}")
}

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    private fun feed(): Activity = app.launch().also { Screen.waitFor(it, "动态"); Screen.click(it, "动态") }

    @Test
    fun feedShowsOthersPostsAndMineIsPublishedWithAnImageThenDeleted() {
        val bob = SocialPeer(app, "bob")
        bob.post("Bob 的第一条动态")
        app.member("alice")
        val screen = feed()
        Screen.waitFor(screen, "Bob 的第一条动态")
        // Nobody may moderate here, and a post of someone else's can't be deleted.
        assertFalse(shows(screen, "审核下架动态") || shows(screen, "删除自己的动态"))
        Screen.click(screen, "发布动态")
        Screen.type(screen, "feed-composer", "今天的晚霞")
        Screen.click(screen, "添加图片")
        val image = File.createTempFile("sunset", ".png").apply {
            outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        pick(screen, image)
        Screen.waitFor(screen, "移除图片")
        Screen.click(screen, "发布")
        Screen.waitFor(screen, "今天的晚霞")
        val mine = runBlocking { bob.social.feed("latest") }.first { it.str("content") == "今天的晚霞" }
        assertTrue(mine.str("image").startsWith("data:image/jpeg;base64,"))
        // The public X feed carries it too, without the post actions.
        Screen.click(screen, "X")
        Screen.waitFor(screen, "今天的晚霞")
        assertFalse(shows(screen, "点赞"))
        Screen.click(screen, "最新")
        Screen.click(screen, "删除自己的动态")
        Screen.waitFor(screen, "删除这条动态？")
        Screen.click(screen, "删除")
        waitGone(screen, "今天的晚霞")
        assertEquals(listOf("Bob 的第一条动态"), runBlocking { bob.social.feed("latest") }.map { it.str("content") })
    }

    @Test
    fun aPostIsLikedCommentedAndOpened() {
        val bob = SocialPeer(app, "bob")
        val id = bob.post("周末去爬山")
        app.member("alice")
        val screen = feed()
        Screen.waitFor(screen, "周末去爬山")
        Screen.click(screen, "点赞")
        Screen.waitFor(screen, " 1")
        Screen.click(screen, "查看评论")
        Screen.waitFor(screen, "还没有评论")
        Screen.type(screen, "评论内容", "带上我")
        Screen.click(screen, "发布")
        Screen.waitFor(screen, "带上我")
        val detail = runBlocking { bob.social.detail(id) }
        assertEquals(1, detail.getJSONObject("post").getJSONObject("counts").getInt("likes"))
        assertEquals("带上我", detail.getJSONArray("comments").getJSONObject(0).str("content"))
    }

    @Test
    fun aPostIsReported() {
        SocialPeer(app, "bob").post("买币稳赚")
        app.member("alice")
        val screen = feed()
        Screen.waitFor(screen, "买币稳赚")
        Screen.click(screen, "更多")
        Screen.click(screen, "举报")
        Screen.click(screen, "欺诈")
        Screen.click(screen, "提交")
        // The dialog closes once the server has taken the report, and the outcome is told.
        waitGone(screen, "垃圾信息")
        Screen.waitFor(screen, "举报已提交")
    }

    @Test
    fun aModeratorTakesAPostDownOnceTheProfileHasLoadedTheCommunityState() {
        val bob = SocialPeer(app, "bob")
        bob.post("违规广告")
        val alice = app.member("alice")
        app.server.locked { alice.moderator = true }
        val screen = app.launch()
        // The community state (moderator rights) is fetched while the profile is shown.
        Screen.waitFor(screen, "我")
        Screen.click(screen, "我")
        Screen.settle()
        Screen.click(screen, "动态")
        Screen.waitFor(screen, "违规广告")
        Screen.click(screen, "审核下架动态")
        Screen.waitFor(screen, "下架后四端不可见，后台保留证据并可复核恢复。")
        Screen.type(screen, "审核理由（必填）", "虚假宣传")
        Screen.click(screen, "确认下架")
        waitGone(screen, "违规广告")
        assertTrue(runBlocking { bob.social.feed("latest") }.isEmpty())
    }

    @Test
    fun publishingStopsWhileTheProductSwitchIsOff() {
        app.server.locked { app.server.features["social"] = false }
        app.member("alice")
        val screen = feed()
        Screen.click(screen, "发布动态")
        Screen.type(screen, "feed-composer", "暂停中的动态")
        Screen.click(screen, "发布")
        // Refused by the app once its product config has the switch, else by the server.
        Screen.waitFor(screen, "此功能暂时暂停")
    }
}
