/*
 * Stateless checks for interactive requests. They cover who may cancel a request, whether the
 * screen owner matches, prompt size, when capture may run, and the size of a capture.
 */
package cc.draravan.nativeapp.domain

import kotlin.math.max
import kotlin.math.min

object InteractiveAIPolicy {
    private const val MAX_PROMPT_BYTES = 4_000
    private const val MAX_IMAGE_EDGE = 1_280

    fun mayCancelRequest(panelOwner: String, operationOwner: String?): Boolean =
        panelOwner.isNotBlank() && panelOwner == operationOwner

    fun sameScreenOwner(account: String, session: String, expectedAccount: String, expectedSession: String): Boolean =
        account.isNotBlank() && session.isNotBlank() && account == expectedAccount && session == expectedSession

    /**
     * Blank prompts fail. The 4000 limit counts UTF-8 bytes, so text with multibyte characters
     * reaches it in fewer characters.
     */
    fun promptValid(value: String): Boolean =
        value.trim().isNotEmpty() && value.toByteArray(Charsets.UTF_8).size <= MAX_PROMPT_BYTES

    // Scales down so the longer edge fits MAX_IMAGE_EDGE, never upscaling.
    fun captureDimensions(width: Int, height: Int): Pair<Int, Int> {
        require(width > 0 && height > 0)
        val ratio = min(1.0, MAX_IMAGE_EDGE.toDouble() / max(width, height).toDouble())
        // A 2560x1440 image gives a ratio of 0.5 and returns 1280x720. Edges are floored and kept
        // at 1 or more.
        return max(1, (width * ratio).toInt()) to max(1, (height * ratio).toInt())
    }

    fun mayCapture(active: Boolean, foreground: Boolean, audioOccupied: Boolean): Boolean =
        active && foreground && !audioOccupied
}
