package cc.draravan.nativeapp

import java.time.Duration
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.domain.MeetingCredentials
import cc.draravan.stub.Account
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.track.DataPublishReliability
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** The other account of a job (the desktop host of a meeting, a caller), driven through the API and a stand-in LiveKit room. */
class Peer(private val app: AppHarness, val account: Account) {
    val token = app.server.locked { app.server.newSession(account) }
    val api = DraravanApi(app.server.url)

    fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = runBlocking { api.request(path, token, method, body) }

    /** A number both sides can parse: three letters and twenty characters of the meeting alphabet. */
    fun number() = "ABC" + (1..20).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    /** The data packets its room has received, as (topic, JSON). */
    val received: MutableList<Pair<String?, JSONObject>> = Collections.synchronizedList(mutableListOf())

    /** Joins the room the access names with a stand-in LiveKit room, as the desktop client does. */
    fun join(access: JSONObject): Room = LiveKit.create(RuntimeEnvironment.getApplication(), RoomOptions(null)).also { room ->
        runBlocking { room.connect(access.getString("url"), access.getString("token")) }
        CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            room.events.collect { if (it is RoomEvent.DataReceived) received += it.topic to JSONObject(String(it.data)) }
        }
    }

    fun publish(room: Room, topic: String, packet: JSONObject) = runBlocking {
        room.localParticipant.publishData(packet.toString().toByteArray(), DataPublishReliability.RELIABLE, topic).getOrThrow()
    }

    /** Opens a private call room, invites one person to it and rings [callee]; returns the call and the room. */
    fun ring(callee: Account): Pair<JSONObject, Room> {
        val number = number()
        val credentials = MeetingCredentials.parse(number)
        val access = request("/api/accounts/meetings/token", "POST", obj("roomId" to credentials.roomId, "mode" to "audio", "meetingScope" to "private", "participantLimit" to 6))
        val invite = request("/api/meetings/invites", "POST", obj("roomId" to credentials.roomId, "expectedRevision" to 1, "maxUses" to 1)).getString("token")
        val call = request("/api/native-calls", "POST", obj("calleeUid" to callee.uid, "mediaType" to "audio", "clientCallId" to java.util.UUID.randomUUID().toString(), "meetingId" to number, "inviteToken" to invite))
        return call.getJSONObject("call") to join(access)
    }

    fun state(call: JSONObject): String = request("/api/native-calls/${call.getString("id")}").getJSONObject("call").getString("state")
}

/** Lets [millis] pass on the main thread's clock, where the app's timers (polls, loop waits) run. */
fun elapse(millis: Long) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
    Screen.settle(1)
}
