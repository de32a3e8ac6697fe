/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): meetings
 * (rooms, hosts, invites, guests, participants, lifecycle and end), kept in memory. The media goes
 * to the LiveKit stand-in: the access `token` here only names the room and the participant, in the
 * stand-in's form-encoded shape (room, identity, name, metadata, canPublish).
 */
package cc.draravan.stub

import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

private class Invite(val token: String, val expiresAt: Instant, val maxUses: Int) {
    val usedBy = mutableSetOf<String>() // participant identities admitted by it
}

private class Participant(val identity: String, var canPublish: Boolean, val sessionProof: String, val lifecycleProof: String) {
    var left = false
}

private class Meeting(val roomId: String, val title: String, val mode: String, val scope: String, val limit: Int, val host: String, val passcode: String) {
    var revision = 1
    var ended = false
    val invites = mutableListOf<Invite>()
    val participants = mutableListOf<Participant>()
    val guests = mutableMapOf<String, Triple<String, String, String>>() // guest session token -> (guestId, joinKey, identity)
    val admitted = mutableSetOf<String>() // identities let in once, who may come back
}

internal fun meetings(server: BackendServer) {
    val meetings = mutableMapOf<String, Meeting>()
    val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    fun meeting(roomId: String): Meeting {
        val meeting = meetings[roomId] ?: throw Failure(404, "meeting_not_found", "会议不存在或尚未开始")
        if (meeting.ended) throw Failure(410, "meeting_ended", "会议已结束")
        return meeting
    }

    fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    // Lets an identity in: the host, someone let in before, the bearer of a live invite and passcode,
    // or, to a professional meeting (hosted from the desktop), whoever gives its number alone and the passcode.
    fun admit(meeting: Meeting, identity: String, inviteToken: String, passcode: String) {
        if (identity == meeting.host || identity in meeting.admitted) return
        val now = Instant.now()
        val invite = if (meeting.scope == "professional" && inviteToken.isEmpty()) null
            else meeting.invites.firstOrNull { it.token == inviteToken && inviteToken.isNotEmpty() }
                ?: throw Failure(403, "meeting_invite_required", "需要有效的会议邀请")
        if (invite != null && (now.isAfter(invite.expiresAt) || invite.usedBy.size >= invite.maxUses)) throw Failure(403, "meeting_invite_expired", "会议邀请已失效")
        if (meeting.passcode.isNotEmpty() && meeting.passcode != passcode) throw Failure(403, "meeting_passcode_invalid", "会议密码不正确")
        if (meeting.participants.count { !it.left && it.identity != identity } >= meeting.limit) throw Failure(409, "meeting_full", "会议人数已满")
        invite?.usedBy?.add(identity)
        meeting.admitted += identity
    }

    fun access(meeting: Meeting, identity: String, name: String, avatarUid: String, guestSession: String = ""): JSONObject {
        val host = identity == meeting.host
        meeting.participants.removeAll { it.identity == identity }
        val proof = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { server.random.nextBytes(it) })
        val participant = Participant(identity, host || meeting.scope == "private", server.hex(32), proof)
        meeting.participants += participant
        val metadata = obj("avatarUrl" to if (avatarUid.isEmpty()) "" else "/api/meetings/avatars/$avatarUid").toString()
        // Unlike a LiveKit access token, which is a JWT signed with the server's API secret and
        // carrying the room grants, the `token` built below is a plain form-encoded string with no
        // signature or expiry, so a real LiveKit server would not accept it.
        return obj(
            "url" to server.url.replace("http://", "ws://") + "/rtc",
            "token" to "room=${encode(meeting.roomId)}&identity=${encode(identity)}&name=${encode(name)}&metadata=${encode(metadata)}&canPublish=${participant.canPublish}",
            "endToEndEncryptionRequired" to true, "role" to if (host) "host" else "participant", "meetingScope" to meeting.scope,
            "title" to meeting.title, "mode" to meeting.mode, "canPublish" to participant.canPublish, "participantLimit" to meeting.limit,
            "chatAllowed" to true, "owner" to meeting.host, "participantSessionProof" to participant.sessionProof,
            "lifecycleProof" to participant.lifecycleProof, "privateControls" to obj("revision" to meeting.revision), "guestSessionToken" to guestSession,
        )
    }

    server.route("POST", "/api/accounts/meetings/token") { request ->
        val account = request.account()
        val body = request.json
        val roomId = body.text("roomId")
        if (!uuid.matches(roomId)) throw Failure(400, "invalid_room", "会议号无效")
        val identity = "user:${account.uid}"
        val name = body.text("name").trim().ifEmpty { account.nickname }.take(40)
        val existing = meetings[roomId]
        if (existing == null || existing.ended) {
            if (existing != null) throw Failure(410, "meeting_ended", "会议已结束")
            if (body.isNull("participantLimit")) throw Failure(404, "meeting_not_found", "会议不存在或尚未开始")
            val limit = body.optInt("participantLimit")
            if (limit !in setOf(6, 20)) throw Failure(400, "invalid_participant_limit", "参会人数上限无效")
            // The larger room is a membership benefit.
            if (limit > 6 && !account.blueActive) throw Failure(403, "blue_membership_required", "20 人会议属于会员权益")
            val scope = body.text("meetingScope")
            if (scope !in setOf("private", "professional")) throw Failure(400, "invalid_scope", "会议类型无效")
            meetings[roomId] = Meeting(roomId, body.text("title").trim().take(80), body.text("mode").ifEmpty { "audio" }, scope, limit, identity, body.text("meetingPasscode"))
        }
        val meeting = meeting(roomId)
        admit(meeting, identity, body.text("inviteToken"), body.text("meetingPasscode"))
        access(meeting, identity, name, account.uid)
    }

    server.route("POST", "/api/meetings/guest-token") { request ->
        val body = request.json
        val meeting = meeting(body.text("roomId"))
        val guestId = body.text("guestId")
        val joinKey = body.text("guestJoinKey")
        if (!uuid.matches(guestId) || !Regex("[A-Za-z0-9_-]{43}").matches(joinKey)) throw Failure(400, "invalid_guest", "访客身份无效")
        val name = body.text("name").trim()
        if (name.isEmpty() || name.codePointCount(0, name.length) > 40) throw Failure(400, "invalid_name", "请输入 1–40 个字符的参会名称")
        val previous = body.text("guestSessionToken")
        val identity = if (previous.isNotEmpty()) {
            val (id, key, identity) = meeting.guests[previous] ?: throw Failure(401, "guest_session_invalid", "访客会话已失效，请重新加入")
            if (id != guestId || key != joinKey) throw Failure(401, "guest_session_invalid", "访客会话已失效，请重新加入")
            identity
        } else {
            "guest:$guestId".also { admit(meeting, it, body.text("inviteToken"), body.text("meetingPasscode")) }
        }
        val session = previous.ifEmpty { server.hex(32).also { meeting.guests[it] = Triple(guestId, joinKey, identity) } }
        access(meeting, identity, name, "", session)
    }

    server.route("POST", "/api/meetings/invites") { request ->
        val account = request.account()
        val body = request.json
        val meeting = meeting(body.text("roomId"))
        if (meeting.host != "user:${account.uid}") throw Failure(403, "meeting_host_required", "只有主持人可以生成邀请")
        if (body.optInt("expectedRevision", -1) != meeting.revision) throw Failure(409, "meeting_controls_conflict", "会议设置已变化，请重试")
        val seconds = body.optLong("expiresInSeconds", 86_400).coerceIn(60, 86_400)
        val uses = body.optInt("maxUses", 1).coerceIn(1, meeting.limit)
        val invite = Invite(server.hex(16), Instant.now().plusSeconds(seconds), uses)
        meeting.invites += invite
        meeting.revision += 1
        obj(
            "roomId" to meeting.roomId, "controls" to obj("revision" to meeting.revision), "token" to invite.token,
            "invite" to obj("expiresAt" to invite.expiresAt.toString(), "maxUses" to invite.maxUses),
            "passcodeRequired" to meeting.passcode.isNotEmpty(),
        )
    }

    server.route("GET", "/api/meetings/lifecycle") { request ->
        val roomId = request.query["roomId"].orEmpty()
        val meeting = meetings[roomId] ?: throw Failure(404, "meeting_not_found", "会议不存在")
        val proof = request.header("X-Draravan-Meeting-Proof").orEmpty()
        if (meeting.participants.none { it.lifecycleProof == proof }) throw Failure(403, "meeting_proof_invalid", "会议凭证无效")
        obj("roomId" to roomId, "status" to if (meeting.ended) "ended" else "active", "participants" to meeting.participants.count { !it.left })
    }

    server.route("POST", "/api/meetings/leave") { request ->
        val meeting = meetings[request.json.text("roomId")] ?: throw Failure(404, "meeting_not_found", "会议不存在")
        val participant = meeting.participants.firstOrNull { it.sessionProof == request.json.text("participantSessionProof") }
            ?: throw Failure(403, "meeting_proof_invalid", "会议凭证无效")
        participant.left = true
        obj("left" to true, "providerConnected" to false)
    }

    server.route("POST", "/api/meetings/floor/leave") { request ->
        val meeting = meeting(request.json.text("roomId"))
        val guest = request.json.text("guestSessionToken")
        val identity = if (guest.isNotEmpty()) meeting.guests[guest]?.third else request.accountOrNull()?.let { "user:${it.uid}" }
        val participant = meeting.participants.firstOrNull { it.identity == identity && !it.left } ?: throw Failure(403, "meeting_participant_required", "你不在会议中")
        if (participant.identity == meeting.host) throw Failure(409, "host_cannot_leave_floor", "主持人不能下麦")
        participant.canPublish = false
        obj("canPublish" to false)
    }

    server.route("POST", "/api/meetings/end") { request ->
        val account = request.account()
        val meeting = meeting(request.json.text("roomId"))
        if (meeting.host != "user:${account.uid}") throw Failure(403, "meeting_host_required", "仅主持人可以结束会议")
        meeting.ended = true
        meeting.participants.forEach { it.left = true }
        obj("roomId" to meeting.roomId, "status" to "ended")
    }

    // A participant's avatar, from the account's profile picture.
    server.route("GET", "/api/meetings/avatars/{uid}") { request ->
        val account = server.account(request.params.getValue("uid")) ?: throw Failure(404, "avatar_not_found", "头像不存在")
        val data = account.avatarDataUrl
        if (!data.startsWith("data:image/") || !data.substringBefore(',').endsWith(";base64")) throw Failure(404, "avatar_not_found", "头像不存在")
        Reply(type = data.removePrefix("data:").substringBefore(';'), bytes = Base64.getDecoder().decode(data.substringAfter(',')))
    }
}
