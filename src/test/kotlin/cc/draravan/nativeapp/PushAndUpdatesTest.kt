/*
 * Drives the launched app through its me tab, the update check and the push service, and checks
 * the texts on screen, the intents it starts and the notifications it posts. Each test builds a
 * fresh harness and stops it afterwards. waitAdvancing moves the main looper's clock forward for
 * screens that change only when a timer fires, which Screen.waitFor cannot reach because it only
 * runs work that is already due.
 */
package cc.draravan.nativeapp

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import cc.draravan.nativeapp.data.obj
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits for [text] while the app's clock runs on, for timers (notice delays) that wait on it. */
internal fun waitAdvancing(activity: Activity, text: String) {
    // Up to 100 rounds of 250 ms each, so the looper clock can move 25 seconds before the wait
    // gives up; each round also settles once, which sleeps 50 ms of real time.
    repeat(100) {
        if (Screen.texts(activity).any { text in it }) return
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Screen.settle(1)
    }
    error("\"$text\" never showed: ${Screen.texts(activity)}")
}

// The "me" tab's services (plans, wallet, update check) and the push and in-app notices.
@RunWith(RobolectricTestRunner::class)
class PushAndUpdatesTest {
    private val app = AppHarness()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = app.stop()

    /**
     * Launches, waits for the tab label to show, then taps it to open the tab.
     */
    private fun me(): Activity = app.launch().also { Screen.waitFor(it, "我"); Screen.click(it, "我") }

    @Test
    fun plansOpenTheDesktopCheckoutAndTheWalletRefusesDeposits() {
        app.member("alice")
        val screen = me()
        Screen.click(screen, "订阅")
        Screen.waitFor(screen, "让更多人加入对话")
        Screen.click(screen, "professional-details")
        Screen.waitFor(screen, "你的专业会议主场")
        Screen.click(screen, "professional-checkout")
        // The checkout tap leaves the app, so the view intent it started is read back instead of a
        // new screen.
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://app.example/desktop?workspace=services&section=membership", opened.dataString)
        Screen.click(screen, "返回")
        Screen.click(screen, "钱包")
        // The billing stand-in has no payment network: nothing is credited and no deposit is taken.
        Screen.waitFor(screen, "余额 0（最小单位，6 位小数）USDT")
        Screen.waitFor(screen, "充值到账通道尚未就绪，请勿转账")
        Screen.type(screen, "金额", "10")
        // Even with an amount typed in, the order button stays disabled.
        assertFalse(Screen.enabled(screen, "创建充值订单"))
    }

    @Test
    fun manualUpdateCheckRefusesTheReplacementsPlainHttpDownload() {
        app.member("alice")
        val screen = me()
        Screen.click(screen, "检查更新")
        Screen.waitFor(screen, "暂时无法检查更新，请稍后重试")
        Screen.click(screen, "稍后")
        // The first check ran before any release was published; this gives the second check a
        // manifest to read.
        app.server.publishRelease(context.packageName, 2, "4.2.0", ByteArray(64) { it.toByte() })
        Screen.click(screen, "检查更新")
        // The manifest names an http:// download; only https on the update host is trusted.
        Screen.waitFor(screen, "检查更新失败，请检查网络后重试")
        val manifest = obj("packageName" to context.packageName, "versionCode" to 2, "versionName" to "4.2.0", "minSdk" to 24,
            "url" to "${app.server.url}/downloads/android-updates/${context.packageName}/2.apk", "sha256" to "ab".repeat(32), "bytes" to 64)
        // parse rejects the http URL with this message, even though its host matches the base
        // passed in.
        assertEquals("更新下载地址不受信任", assertThrows(IllegalArgumentException::class.java) { AppRelease.parse(manifest, app.server.url, context.packageName, 1, 35) }.message)
        val https = AppRelease.parse(JSONObject(manifest.toString()).put("url", "https://updates.example/2.apk"), "https://updates.example", context.packageName, 1, 35)
        assertEquals(2L, https?.version)
        // The same http manifest with 2 in the fourth position, equal to its versionCode, returns
        // null instead of throwing, while 1 with an https URL on the given base parsed as version
        // 2.
        assertEquals(null, AppRelease.parse(manifest, "https://updates.example", context.packageName, 2, 35))
    }

    @Test
    fun theForegroundLoopRegistersForPushAndANewMessageShowsABannerThatOpensTheChat() {
        val alice = app.member("alice")
        val bob = SocialPeer(app, "bob")
        // Friendship is written both ways under the server lock, so either side may message the
        // other.
        app.server.locked { alice.friends[bob.account.id] = ""; bob.account.friends[alice.id] = "" }
        val screen = app.launch()
        // The replacement offers no push provider, so registration ends there and calls stay off.
        waitAdvancing(screen, "聊天")
        // Settles until the push status is filled in, for at most 100 rounds; the assertion below
        // fails if it never is.
        repeat(100) { if ((screen as MainActivity).model.state.value.pushStatus.isEmpty()) Screen.settle(1) }
        assertEquals("服务器 Android 推送尚未就绪", (screen as MainActivity).model.state.value.pushStatus)
        assertEquals(null, app.vault.get("push.incoming.session"))
        runBlocking { bob.chat.register(); bob.chat.sendText(alice.uid, "在吗") }
        waitAdvancing(screen, "收到一条加密消息")
        // Tapping the banner opens the chat, where the message text itself then shows.
        Screen.click(screen, "收到一条加密消息")
        waitAdvancing(screen, "在吗")
    }

    @Test
    fun pushesInTheBackgroundBecomeNotificationsWithoutTheirContent() {
        app.member("alice")
        // Marks the app as not in the foreground before any push arrives.
        IncomingCallNotifications.setForeground(false)
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        val service = Robolectric.buildService(DraravanPushService::class.java).create().get()
        fun push(type: String, id: String, seq: Long) {
            // Each push is a data-only message with a type, an id and a sequence number sent as a
            // string, and it carries no message content.
            service.onMessageReceived(RemoteMessage.Builder("device").setData(mapOf("type" to type, "messageId" to id, "serverSeq" to "$seq")).build())
            Screen.settle(2)
        }
        // Until the person allows notifications, nothing is posted.
        push("chat_message", "message-0001", 7)
        assertTrue(shown.allNotifications.isEmpty())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("chat_message", "message-0002", 8)
        // Exactly one notification is posted, and it carries the fixed notice text.
        assertEquals(listOf("收到一条加密消息"), shown.allNotifications.map { it.extras.getCharSequence("android.text").toString() })
        // Any other type gets the generic notice.
        push("post_liked", "like-0003", 9)
        // Uses any because the chat notification posted earlier is still there.
        assertTrue(shown.allNotifications.any { it.extras.getCharSequence("android.text").toString() == "收到新的消息或活动，打开 DRARAVAN 查看" })
    }
}
