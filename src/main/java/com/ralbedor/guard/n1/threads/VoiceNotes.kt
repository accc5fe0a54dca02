package com.ralbedor.guard.n1.threads

import kotlin.math.roundToInt

/**
 * Voice notes: pure facts about them, no Android and no recorder.
 */
object VoiceNotes {
    /** The five-minute ceiling. */
    const val MAX_MS = 5L * 60 * 1000

    /** The floor: a shorter recording is discarded, not sent. */
    const val MIN_MS = 700L

    /** The playback rates the player offers, as a cycle. */
    val RATES = listOf(1f, 1.5f, 2f)

    /**
     * m:ss, rounded to whole seconds and never negative.
     */
    fun clock(epochMs: Long): String {
        // Rounds half up, e.g. 59 500 ms gives 60 s, shown as "1:00". Negative input shows "0:00".
        val s = (epochMs / 1000.0).roundToInt().coerceAtLeast(0)
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    /** "1×" · "1,5×" · "2×" — no trailing zero. */
    fun rateLabel(rate: Float): String = (if (rate % 1f == 0f) {
        // Whole rates drop the ".0" that Float.toString would print, e.g. 2f gives "2". Fractions
        // use a decimal comma, e.g. "1,5".
        rate.toInt().toString()
    } else {
        rate.toString().replace('.', ',')
    }) + "×"
}
