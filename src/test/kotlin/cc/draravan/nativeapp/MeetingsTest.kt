/*
 * Tests the app in an encrypted audio meeting run by a host Peer that joins the room itself and
 * sends control, chat and engagement messages into it. Every test instance first creates the host,
 * takes a meeting number, asks the server for a professional meeting with passcode 2468 and joins
 * its room. The app then enters as a signed-in member or as a guest. Assertions read what the host
 * received, the room's remote participants, or the screen, and the room is disconnected before the
 * server stops.
 */
package cc.draravan.nativeapp

import android.content.Intent
import android.net.Uri
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.domain.MeetingCredentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    /**
     * The fields below run in order at construction: the number gives the room id, the room id
     * goes into the token request, and the returned access is used to join.
     */
    private val app = AppHarness()
    private val host = Peer(app, app.account("host"))
    private val number = host.number()
    /**
     * The room id is taken from the parsed number, so the app and the host refer to the same room.
     */
    private val roomId = MeetingCredentials.parse(number).roomId
    // The desktop host opens a professional meeting with a passcode and joins its room.
    private val access = host.request("/api/accounts/meetings/token", "POST", obj(
        "roomId" to roomId, "title" to "周会", "mode" to "audio", "meetingScope" to "professional", "participantLimit" to 6, "meetingPasscode" to "2468",
    ))
    /**
     * The host is in the room before any test starts, so the app's arrival shows up in
     * remoteParticipants.
     */
    private val room = host.join(access)

    @After
    fun stop() {
        // The room is left before the server stops.
        room.disconnect()
        app.stop()
    }

    /**
     * Polls what the host received for a payload of the given kind, reading the list under its own
     * lock, which other threads add to. A match returns from waitFor, so the error after repeat
     * runs only when all 200 tries miss.
     */
    private fun waitFor(kind: String) = repeat(200) {
        synchronized(host.received) { host.received.firstOrNull { it.second.optString("kind") == kind } }?.let { return@waitFor }
        Screen.settle(1)
    }.also { error("the host never received $kind: ${host.received}") }

    private fun entry(): MainActivity {
        // Alice skips profile setup and her saved session is restored at launch, so the tabs show
        // directly.
        val alice = app.account("alice").apply { profileSetupRequired = false }
        app.signIn(alice)
        val activity = app.launch()
        Screen.waitFor(activity, "动态")
        Screen.click(activity, "我")
        Screen.click(activity, "会议")
        return activity
    }

    /** The app in the host's meeting, joined by its number and passcode. */
    private fun joined(): MainActivity = entry().also { activity ->
        Screen.type(activity, "会议号或邀请链接", number)
        Screen.type(activity, "会议密码", "2468")
        Screen.click(activity, "加入会议")
        // The participant list marks the app's own row with （我）, which shows the join succeeded.
        Screen.waitFor(activity, "（我）")
    }

    @Test
    fun joinByNumberChatRaiseHandAndTheHostEnds() {
        val activity = joined()
        Screen.waitFor(activity, "端到端加密")
        Screen.waitFor(activity, "host")

        Screen.click(activity, "聊天")
        Screen.type(activity, "发送会议消息", "大家好")
        Screen.click(activity, "发送")
        waitFor("meeting_chat_message")
        // Each received entry pairs a topic with its payload, and the chat text must arrive on the
        // chat topic.
        assertEquals("大家好", host.received.first { it.first == "draravan.meeting.chat.v1" }.second.getString("text"))
        host.publish(room, "draravan.meeting.chat.v1", obj("kind" to "meeting_chat_message", "version" to 1, "roomId" to roomId, "id" to "m1", "text" to "欢迎", "sentAt" to "2026-12-16T10:00:00Z"))
        Screen.waitFor(activity, "欢迎")
        Screen.click(activity, "完成")

        Screen.click(activity, "举手发言")
        waitFor("attendee_raise_hand")
        Screen.waitFor(activity, "申请已发送，等待主持人批准")
        // The app is the room's only remote participant from the host's side, so its identity is
        // the single key.
        val self = room.remoteParticipants.keys.single().value
        // The host grants speaking to that identity on the control topic, which answers the raised
        // hand.
        host.publish(room, "veyra.meeting.control", obj("kind" to "host_speaker_permission", "version" to 1, "roomId" to roomId, "targetIdentity" to self, "speakerAllowed" to true))
        Screen.waitFor(activity, "主持人已批准，请点击开启麦克风")

        // The host opens a poll; the attendee votes and the host confirms it.
        val poll = obj("id" to "p1", "question" to "午饭吃什么", "options" to org.json.JSONArray(listOf(obj("id" to "a", "label" to "面"), obj("id" to "b", "label" to "饭"))),
            "status" to "open", "durationSeconds" to 60, "counts" to obj("a" to 0, "b" to 0), "myVote" to "", "deadlineAt" to 61_000.0, "revision" to 1)
        host.publish(room, "draravan.meeting.engagement.v1", obj("kind" to "host_engagement_state", "version" to 1, "roomId" to roomId, "hostNow" to 1_000.0,
            "state" to obj("version" to 1, "revision" to 1, "activityPaused" to false, "poll" to poll)))
        Screen.waitFor(activity, "会议投票 · 午饭吃什么")
        Screen.click(activity, "会议投票 · 午饭吃什么")
        Screen.click(activity, "○ 饭")
        Screen.click(activity, "确认投票")
        waitFor("participant_poll_vote")
        val vote = host.received.first { it.second.optString("kind") == "participant_poll_vote" }.second
        assertEquals("b", vote.getString("optionId"))
        // The receipt echoes the vote's eventId so that the app can match it to its own vote.
        host.publish(room, "draravan.meeting.engagement.v1", obj("kind" to "host_poll_receipt", "version" to 1, "roomId" to roomId, "eventId" to vote.getString("eventId"),
            "pollId" to "p1", "optionId" to "b", "pollRevision" to 2, "stateRevision" to 1))
        Screen.waitFor(activity, "已确认投票")

        host.request("/api/meetings/end", "POST", obj("roomId" to roomId))
        // The meeting is ended on the server, and two seconds are let pass before the ended screen
        // is expected.
        elapse(2_000)
        Screen.waitFor(activity, "会议已结束")
        Screen.click(activity, "返回会议入口")
        Screen.waitFor(activity, "加密语音会议")
    }

    @Test
    fun theHostsEndNoticeWhileTheServerIsUnreachableKeepsTheMeetingOpen() {
        val activity = joined()
        // The server is stopped before the end notice arrives, so the app cannot confirm the end
        // with it.
        app.stop()
        host.publish(room, "veyra.meeting.control", obj("kind" to "host_meeting_ended", "version" to 1, "roomId" to roomId))
        Screen.settle()
        // The room's later messages are still handled.
        val self = room.remoteParticipants.keys.single().value
        host.publish(room, "veyra.meeting.control", obj("kind" to "host_speaker_permission", "version" to 1, "roomId" to roomId, "targetIdentity" to self, "speakerAllowed" to true))
        Screen.waitFor(activity, "主持人已批准，请点击开启麦克风")
        // Leaving still works; the dialog's button is the last "离开" on screen.
        Screen.click(activity, "离开")
        // With n texts containing 离开, index n − 1 clicks the last one.
        Screen.click(activity, "离开", Screen.texts(activity).count { "离开" in it } - 1)
        Screen.waitFor(activity, "加密语音会议")
    }

    @Test
    fun endingTheRunningAudioNotificationLeavesTheMeeting() {
        val activity = joined()
        // The audio session's service, as Android starts it, and the "结束" on its notification.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.component?.className == AudioSessionService::class.java.name }
        val service = Robolectric.buildService(AudioSessionService::class.java, started).create().startCommand(0, 1)
        val end = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "结束" }.actionIntent
        // The end action's saved intent is sent to the same service as a second start command, as
        // tapping it would do.
        service.withIntent(shadowOf(end).savedIntent).startCommand(0, 2)
        Screen.waitFor(activity, "加密语音会议")
        // Up to 100 settles are let pass for the room to see the app leave.
        repeat(100) { if (room.remoteParticipants.isNotEmpty()) Screen.settle(1) }
        assertEquals(0, room.remoteParticipants.size)
    }

    @Test
    fun guestJoinsByNumberAndLeaves() {
        // The meeting number is opened as a link with nobody signed in, which leads to the guest
        // join form.
        val activity = app.launch(Intent(Intent.ACTION_VIEW, Uri.parse(number)))
        Screen.waitFor(activity, "无需注册，使用会议邀请加入")
        Screen.type(activity, "参会名称", "访客小王")
        Screen.type(activity, "会议密码", "2468")
        Screen.click(activity, "加入加密会议")
        Screen.waitFor(activity, "端到端加密")
        // The guest's chosen name must reach the room as a participant name.
        assert(room.remoteParticipants.values.any { it.name == "访客小王" })
        Screen.click(activity, "退出并返回")
        Screen.click(activity, "退出会议")
        Screen.waitFor(activity, "欢迎回来")
        // After the guest leaves, the room must empty within the settles allowed.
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
        // Neither refused link let the app into the room.
        assertEquals(0, room.remoteParticipants.size)
    }
}
