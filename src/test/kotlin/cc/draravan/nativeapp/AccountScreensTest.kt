/*
 * Drives the account flows through the real activity against a fresh backend stub: registration
 * with an emailed code, sign-in after refusals, the me tab's routes and settings, and blocking.
 * Each test launches the app through AppHarness, steps the screen with the Screen helpers and
 * waits with until, which checks a condition between short settles of the app. Results are then
 * checked both on screen and in the stub server's account records, read directly or under its
 * lock. Accounts made by member share the password secret123, which signIn types.
 */
package cc.draravan.nativeapp

import android.app.Activity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cc.draravan.stub.Account
import cc.draravan.stub.Device
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The account jobs through the screens, against the backend replacement.
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and vault
     * settings.
     */
    private val app = AppHarness()

    /**
     * Stops the stub server after each test, including a failed one.
     */
    @After
    fun stop() = app.stop()

    // Lets the app work until [done] gives a value, for at most thirty seconds.
    private fun <T : Any> until(activity: Activity, done: () -> T?): T {
        // There are 600 tries. The first non-null value from done is returned at once, so a
        // condition that already holds costs no settle.
        repeat(600) {
            done()?.let { return it }
            Screen.settle(1)
        }
        // Reached only after every try gave null. The screen's texts go into the message so that a
        // timeout shows what was on screen instead.
        error("not reached; screen shows ${Screen.texts(activity)}")
    }

    // Waits for a text, a content description or a test tag.
    private fun shows(activity: Activity, label: String) = until(activity) { runCatching { Screen.find(activity, label) }.getOrNull() }

    // A field is disabled while a request runs; typing waits for it.
    private fun typeWhenReady(activity: Activity, field: String, value: String) =
        until(activity) { runCatching { Screen.type(activity, field, value) }.getOrNull() }

    // Whether the tab bar's frame has the glass border.
    private fun glassTabs(activity: Activity): Boolean =
        generateSequence(Screen.nodes(activity).first { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }) { it.parent }
            .any { node -> node.layoutInfo.getModifierInfo().any { "Border" in it.modifier.javaClass.simpleName } }

    /**
     * The flag is cleared so that signing in lands on the tabs and not on the profile setup that a
     * freshly registered account gets. The password matches the one signIn types.
     */
    private fun member(name: String): Account = app.account(name, "secret123").also { it.profileSetupRequired = false }

    /**
     * The sign-in is taken as done once the 聊天 tab is found, which shows only after the server
     * accepts the password.
     */
    private fun signIn(activity: Activity, identifier: String) {
        Screen.tick(activity)
        Screen.type(activity, "account-identifier", identifier)
        Screen.type(activity, "account-password", "secret123")
        Screen.click(activity, "account-submit")
        shows(activity, "聊天")
    }

    /**
     * Registration needs the code the stub server records for the email. The profile setup that
     * follows must be finished before the tabs show.
     */
    @Test
    fun registersWithTheEmailedCodeAndFinishesProfileSetup() {
        val activity = app.launch()
        Screen.click(activity, "没有账号，创建一个")
        Screen.type(activity, "account-identifier", "nova")
        Screen.type(activity, "account-email", "nova@mail.example")
        // The send-code button is polled until enabled, after the identifier and email are typed,
        // because clicking a disabled node would not send a code.
        until(activity) { true.takeIf { Screen.enabled(activity, "account-send-code") } }
        Screen.click(activity, "account-send-code")
        // The code is read from the stub server's mail record and polled until it exists, since
        // sending runs asynchronously.
        val code = until(activity) { app.server.emailCode("nova@mail.example") }
        Screen.type(activity, "account-verification-code", code)
        Screen.type(activity, "account-password", "secret123")
        Screen.tick(activity)
        Screen.click(activity, "account-submit")
        shows(activity, "完善个人资料")
        // Nickname and avatar are required; the preview shows the preset cover, the dialog the preset avatars.
        Screen.find(activity, "个人封面")
        Screen.type(activity, "profile-setup-nickname", "Nova")
        // With only a nickname and no avatar yet, saving stays off.
        assertFalse(Screen.enabled(activity, "profile-setup-save"))
        Screen.click(activity, "上传头像")
        Screen.click(activity, "头像 1")
        Screen.click(activity, "profile-setup-save")
        shows(activity, "聊天")
        // The saved profile is checked on the server side. The avatar from the preset dialog must
        // arrive as an image data URL.
        val nova = app.server.accounts.first { it.username == "nova" }
        assertEquals("Nova", nova.nickname)
        assertTrue(nova.avatarDataUrl.startsWith("data:image/"))
    }

    @Test
    fun logsInAfterTheRefusalsAndLogsOut() {
        // The account exists before launch, so the welcome screen can sign it in.
        member("alice")
        val activity = app.launch()
        Screen.tick(activity)
        Screen.type(activity, "account-identifier", "alice")
        // An empty password keeps the button off; a wrong one is refused.
        assertFalse(Screen.enabled(activity, "account-submit"))
        Screen.type(activity, "account-password", "wrong1234")
        Screen.click(activity, "account-submit")
        shows(activity, "知道了")
        Screen.click(activity, "知道了")
        // After the refusal is dismissed the tabs must still be absent, so the wrong password did
        // not sign in.
        assertTrue(runCatching { Screen.find(activity, "聊天") }.isFailure)
        Screen.type(activity, "account-password", "secret123")
        Screen.click(activity, "account-submit")
        shows(activity, "聊天")
        Screen.click(activity, "我")
        Screen.click(activity, "退出当前账号")
        // The welcome screen's greeting marks a finished logout.
        shows(activity, "欢迎回来")
    }

    @Test
    fun meRoutesOpenAndTheProfileAndPasswordChange() {
        val alice = member("alice")
        val activity = app.launch()
        signIn(activity, "alice")
        Screen.click(activity, "我")
        shows(activity, "个人封面")
        // Each row of the me tab opens its route; back returns to the tab.
        mapOf(
            "我的二维码" to "我的好友二维码", "账号与安全" to "修改密码", "隐私" to "已读回执", "通知与声音" to "接收推送",
            "黑名单" to "黑名单为空", "协议与隐私" to "服务协议", "帮助与反馈" to "我们随时愿意帮助你", "外观与交互" to "玻璃效果",
            "订阅" to "让更多人加入对话", "钱包" to "创建充值订单", "更换封面" to "选择封面", "编辑个人资料" to "保存资料",
        ).forEach { (row, text) ->
            Screen.click(activity, row)
            // Each route is recognised by one text of its own, and 退出当前账号 marks the return to the
            // hub before the next row is clicked.
            shows(activity, text)
            Screen.click(activity, "返回")
            shows(activity, "退出当前账号")
        }
        Screen.click(activity, "编辑个人资料")
        // typeWhenReady is used because the edit screen's field stays disabled until its request
        // finishes.
        typeWhenReady(activity, "昵称", "Alice B")
        Screen.click(activity, "保存资料")
        // The server's copy of the account is polled, so the save is confirmed by the backend and
        // not only on screen.
        until(activity) { alice.nickname.takeIf { it == "Alice B" } }
        Screen.click(activity, "返回")
        // The hub shows what was saved, and so does a new cover.
        shows(activity, "Alice B")
        Screen.click(activity, "更换封面")
        Screen.click(activity, "海波")
        Screen.click(activity, "保存封面")
        // The cover is confirmed in the activity's model state. Choosing 海波 must leave the preset
        // id ocean in the account's profile cover.
        until(activity) { true.takeIf { (activity as MainActivity).model.state.value.account?.getJSONObject("profile")?.getJSONObject("cover")?.optString("presetId") == "ocean" } }
        // The tab bar is glass while the appearance setting is on, and plain once it is off.
        for (glass in listOf(false, true)) {
            Screen.click(activity, "外观与交互")
            // The glass switch is the screen's only one.
            Screen.nodes(activity).first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
            Screen.settle()
            Screen.click(activity, "返回")
            assertEquals(glass, glassTabs(activity))
        }
        Screen.click(activity, "账号与安全")
        typeWhenReady(activity, "security-current-password", "secret123")
        typeWhenReady(activity, "security-new-password", "secret456")
        // Index 1 clicks the second node with this label, because the label is shared by more than
        // one node on the screen.
        Screen.click(activity, "修改密码", 1)
        // The change is confirmed by the server's stored password, which the closure step below
        // then uses.
        until(activity) { alice.password.takeIf { it == "secret456" } }
        // Closure asks for the words 确认注销: another phrase is refused.
        typeWhenReady(activity, "security-current-password", "secret456")
        typeWhenReady(activity, "输入“确认注销”", "好的")
        Screen.click(activity, "申请注销")
        // The refusal shows the server's confirmation_mismatch code, and it must be dismissed
        // before retyping.
        Screen.waitFor(activity, "confirmation_mismatch")
        Screen.click(activity, "知道了")
        typeWhenReady(activity, "输入“确认注销”", "确认注销")
        Screen.click(activity, "申请注销")
        shows(activity, "取消注销申请")
        // A closure request leaves a timestamp on the server's account.
        assertTrue(alice.closureRequestedAt != null)
    }

    @Test
    fun blockingHidesTheAuthorsPostsUntilUnblocked() {
        val alice = member("alice")
        val bob = member("bob")
        // Alice and Bob are made friends on both sides under the server lock, since the stub's
        // maps are shared with its request threads.
        app.server.locked { alice.friends[bob.id] = ""; bob.friends[alice.id] = "" }
        // A device is registered for Bob so that a post naming bob-device-1 as author belongs to
        // him.
        app.server.devices += Device(bob.id, "bob-device-1", JSONObject())
        val post = JSONObject().put("author", "bob-device-1").put("content", "Bob says hi").put("signature", "signed")
        // The post is sent straight to the server's social endpoint over HTTP, not through the
        // app.
        OkHttpClient().newCall(Request.Builder().url("${app.server.url}/api/social/posts").post(post.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
        val activity = app.launch()
        signIn(activity, "alice")
        Screen.click(activity, "动态")
        shows(activity, "Bob says hi")
        Screen.click(activity, "更多")
        Screen.click(activity, "拉黑")
        Screen.click(activity, "确认")
        // The wait runs until finding the post fails, so the feed must drop it after the block.
        until(activity) { true.takeIf { runCatching { Screen.find(activity, "Bob says hi") }.isFailure } }
        // The block ends the friendship on both sides; the blacklist names him.
        assertTrue(app.server.locked { alice.friends.isEmpty() && bob.friends.isEmpty() })
        Screen.click(activity, "我")
        Screen.click(activity, "黑名单")
        shows(activity, "bob")
        Screen.click(activity, "移出黑名单")
        shows(activity, "黑名单为空")
        Screen.click(activity, "返回")
        Screen.click(activity, "动态")
        // Unblocking brings the post back into the feed.
        shows(activity, "Bob says hi")
    }
}
