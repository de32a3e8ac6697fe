package cc.draravan.nativeapp

import android.content.Intent
import android.net.Uri
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.domain.MeetingCredentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    private val app = AppHarness()
    private val host = Peer(app, app.account("host"))
    private val number = host.number()
    private val roomId = MeetingCredentials.parse(number).roomId
    // The desktop host opens a professional meeting with a passcode and joins its room.
    private val access = host.request("/api/accounts/meetings/token", "POST", obj(
        "roomId" to roomId, "title" to "周会", "mode" to "audio", "meetingScope" to "professional", "participantLimit" to 6, "meetingPasscode" to "2468",
    ))
    private val room = host.join(access)

    @After
    fun stop() {
        room.disconnect()
        app.stop()
    }

    private fun waitFor(kind: String) = repeat(200) {
        synchronized(host.received) { host.received.firstOrNull { it.second.optString("kind") == kind } }?.let { return@waitFor }
        Screen.settle(1)
    }.also { error("the host never received $kind: ${host.received}") }

    private fun entry(): MainActivity {
        val alice = app.account("alice").apply { profileSetupRequired = false }
        app.signIn(alice)
        val activity = app.launch()
        Screen.waitFor(activity, "动态")
        Screen.click(activity, "我")
        Screen.click(activity, "会议")
        return activity
    }

    @Test
    fun joinByNumberChatRaiseHandAndTheHostEnds() {
        val activity = entry()
        Screen.type(activity, "会议号或邀请链接", number)
        Screen.type(activity, "会议密码", "2468")
        Screen.click(activity, "加入会议")
        Screen.waitFor(activity, "端到端加密")
        Screen.waitFor(activity, "host")
        Screen.waitFor(activity, "（我）")

        Screen.click(activity, "聊天")
        Screen.type(activity, "发送会议消息", "大家好")
        Screen.click(activity, "发送")
        waitFor("meeting_chat_message")
        assertEquals("大家好", host.received.first { it.first == "draravan.meeting.chat.v1" }.second.getString("text"))
        Screen.click(activity, "完成")

        Screen.click(activity, "举手发言")
        waitFor("attendee_raise_hand")
        Screen.waitFor(activity, "申请已发送，等待主持人批准")

        host.request("/api/meetings/end", "POST", obj("roomId" to roomId))
        elapse(2_000)
        Screen.waitFor(activity, "会议已结束")
        Screen.click(activity, "返回会议入口")
        Screen.waitFor(activity, "加密语音会议")
    }

    @Test
    fun guestJoinsByNumberAndLeaves() {
        val activity = app.launch(Intent(Intent.ACTION_VIEW, Uri.parse(number)))
        Screen.waitFor(activity, "无需注册，使用会议邀请加入")
        Screen.type(activity, "参会名称", "访客小王")
        Screen.type(activity, "会议密码", "2468")
        Screen.click(activity, "加入加密会议")
        Screen.waitFor(activity, "端到端加密")
        assert(room.remoteParticipants.values.any { it.name == "访客小王" })
        Screen.click(activity, "退出并返回")
        Screen.click(activity, "退出会议")
        Screen.waitFor(activity, "欢迎回来")
        repeat(100) { if (room.remoteParticipants.isNotEmpty()) Screen.settle(1) }
        assertEquals(0, room.remoteParticipants.size)
    }

    @Test
    fun malformedLinksAreRefused() {
        val activity = entry()
        // A link from another host.
        Screen.type(activity, "会议号或邀请链接", "https://meet.other.example/#meeting=$number")
        Screen.click(activity, "加入会议")
        Screen.waitFor(activity, "官方会议链接")
        Screen.click(activity, "知道了")
        // An official link carrying an invite token: the token's pattern is blanked in the first commit, so every token is refused.
        Screen.type(activity, "会议号或邀请链接", "https://app.example/#meeting=$number&inviteToken=0123456789abcdef")
        Screen.click(activity, "加入会议")
        Screen.waitFor(activity, "Failed requirement")
        assertEquals(0, room.remoteParticipants.size)
    }
}
