/*
 * Sends a meeting leave request once per instance, retrying briefly while the server still reports
 * the provider connected.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.obj
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MeetingAdmission(
    private val api: DraravanApi,
    private val roomId: String,
    private val proof: String,
) {
    private var released = false

    /**
     * The lock means concurrent release calls claim at most once, and a blank proof never claims,
     * so a failed release is not retried by later calls.
     */
    @Synchronized
    private fun claim(): Boolean {
        if (released || proof.isBlank()) return false
        released = true
        return true
    }

    suspend fun release() {
        if (!claim()) return
        withTimeoutOrNull(3_000) {
            repeat(3) { attempt ->
                val result = runCatching {
                    api.request(
                        "/api/meetings/leave",
                        method = "POST",
                        body = obj("roomId" to roomId, "participantSessionProof" to proof)
                    )
                }.getOrNull()
                // optBoolean gives false for a missing field, so any reply except
                // providerConnected true stops the loop; a failed request retries after 250 ms,
                // then 500 ms.
                if (result?.optBoolean("providerConnected") == false) return@withTimeoutOrNull
                if (attempt < 2) delay(250L * (attempt + 1))
            }
        }
    }
}
