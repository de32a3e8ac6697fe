/*
 * Pure helpers that turn recorder readings into voice UI values: amplitude becomes a 0..1 level,
 * and elapsed milliseconds become seconds text.
 */
package cc.draravan.nativeapp.ui

import java.util.Locale

object ChatVoiceFeedbackPolicy {
    /**
     * E.g. 16384 gives about 0.5; negative readings give 0, and values above the short maximum
     * give 1.
     */
    fun inputLevel(maxAmplitude: Int): Float = maxAmplitude.coerceIn(0, Short.MAX_VALUE.toInt()) / Short.MAX_VALUE.toFloat()

    fun durationText(durationMs: Long): String = String.format(Locale.ROOT, "%.1f 秒", durationMs.coerceAtLeast(0) / 1000.0)

    /**
     * A clock at or before the start yields 0, never a negative duration.
     */
    fun duration(started: Long, current: Long): Long = if (current <= started) 0L else current - started
}
