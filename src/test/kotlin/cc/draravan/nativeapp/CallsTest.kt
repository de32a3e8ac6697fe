package cc.draravan.nativeapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import cc.draravan.nativeapp.domain.IncomingCallHint
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = AppHarness()
    private val alice = app.account("alice").apply { profileSetupRequired = false }
    private val bob = Peer(app, app.account("bob"))

    @After
    fun stop() = app.stop()

    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(200) { if (condition()) return; Screen.settle(1) }
        error("$what never happened")
    }

    @Test
    fun incomingCallIsFoundAnsweredAndHungUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.signIn(alice)
        val activity = app.launch()
        Screen.waitFor(activity, "动态")
        val (call, room) = bob.ring(alice)
        // The foreground loop looks again after four seconds, finds the ringing call and shows it over the tabs.
        elapse(4_000)
        Screen.waitFor(activity, "邀请你语音通话")
        Screen.click(activity, "接听")
        Screen.waitFor(activity, "语音已连接")
        assertEquals("connected", bob.state(call))
        waitUntil("alice in bob's room") { room.remoteParticipants.keys.any { it.value == "user:${alice.uid}" } }
        Screen.click(activity, "挂断")
        waitUntil("the call ended") { bob.state(call) == "ended" }
        waitUntil("alice left the room") { room.remoteParticipants.isEmpty() }
        room.disconnect()
    }

    @Test
    fun pushedCallRingsAndIsDeclinedFromTheNotificationThenListedInTheHistory() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val session = app.signIn(alice)
        // No activity is on screen (an earlier test's may have left the flag set).
        IncomingCallNotifications.setForeground(false)
        // What a registration for incoming calls leaves (the replacement server offers no push provider).
        app.vault.put(IncomingCallNotifications.CAPABILITY, IncomingCallHint.sessionFingerprint(session))
        val (call, room) = bob.ring(alice)
        val push = RemoteMessage.Builder("device").setData(mapOf(
            "type" to "incoming_call", "callId" to call.getString("id"), "expiresAt" to call.getString("ringingExpiresAt"),
        )).build()
        Robolectric.buildService(DraravanPushService::class.java).create().get().onMessageReceived(push)
        val shown = context.getSystemService(NotificationManager::class.java)!!.activeNotifications.single().notification
        assertEquals(Notification.CATEGORY_CALL, shown.category)
        // A call-style notification where a full-screen prompt is allowed, else plain answer and decline actions.
        val declineAction = shown.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, android.app.PendingIntent::class.java)
            ?: shown.actions.single { it.title == "拒接" }.actionIntent
        assertTrue(shown.extras.containsKey(Notification.EXTRA_ANSWER_INTENT) || shown.actions.any { it.title == "接听" })
        declineAction.send()
        waitUntil("the call rejected") { bob.state(call) == "rejected" }
        room.disconnect()

        val activity = app.launch()
        Screen.waitFor(activity, "动态")
        Screen.click(activity, "通讯录")
        // The contacts panel's second chip shows the recent calls.
        Screen.nodes(activity).filter { SemanticsProperties.Selected in it.config }[1].config[SemanticsActions.OnClick].action!!.invoke()
        Screen.waitFor(activity, "已拒接")
        // Calling back is refused: a new call's number is made with the blanked prefix, which its own check rejects.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Screen.click(activity, "回拨 bob")
        Screen.waitFor(activity, "会议号格式不正确")
        Screen.click(activity, "知道了")
        Screen.click(activity, "未接来电")
        Screen.waitFor(activity, "暂无未接来电")
    }
}
