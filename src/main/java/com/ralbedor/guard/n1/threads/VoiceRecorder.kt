package com.ralbedor.guard.n1.threads

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.math.roundToInt

/**
 * The voice-note recorder.
 */
class VoiceRecorder(val context: Context) {
    val newRecorder: () -> MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            { MediaRecorder(context) }
        } else {
            { @Suppress("DEPRECATION") MediaRecorder() }
        }

    var recorder: MediaRecorder? = null
    var file: File? = null
    var startedAt: Long = 0
    val samples = ArrayList<Int>()

    val elapsedMs: Long get() = if (recorder == null) 0 else System.currentTimeMillis() - startedAt

    /**
     * Ends the capture. [keep] false discards it: the file is deleted and no
     * Recording is returned. A failed stop, a note under the floor or an
     * empty file are discarded the same way.
     */
    fun stop(keep: Boolean): Recording? {
        val r = recorder ?: return null
        val out = file
        // Elapsed time is read before the recorder is cleared, because elapsedMs is 0 once
        // recorder is null. It is capped at MAX_MS.
        val elapsed = elapsedMs.coerceAtMost(VoiceNotes.MAX_MS)
        // State is cleared before stop(), so a throwing stop still leaves the recorder idle.
        recorder = null
        file = null
        // MediaRecorder.stop() throws when no valid data was captured. That counts as a failed
        // recording.
        val finalized = runCatching { r.stop() }.isSuccess
        r.release()
        if (!keep || !finalized || elapsed < VoiceNotes.MIN_MS || out == null || out.length() == 0L) {
            out?.delete()
            return null
        }
        return Recording(out, elapsed, waveformOf(samples.toList()))
    }

    /** 48 bars, 0-9a-v (32 levels): each bar is the loudest sample in its
     *  window, scaled against the loudest sample overall. */
    private fun waveformOf(samples: List<Int>): String {
        // No samples gives a flat waveform.
        if (samples.isEmpty()) return "0".repeat(48)
        // The floor of 1 avoids dividing by zero when every sample is 0.
        val top = samples.max().coerceAtLeast(1)
        return buildString {
            for (bar in 0 until 48) {
                val bins = 48
                val lo = bar * samples.size / bins
                // Window example: 96 samples give bar i the range [2i, 2i+2). With fewer than 48
                // samples, hi is forced to at least lo+1, so no window is empty and samples repeat
                // across bars.
                val hi = ((bar + 1) * samples.size / bins).coerceAtLeast(lo + 1).coerceAtMost(samples.size)
                val peak = samples.subList(lo, hi).max()
                // E.g. peak 50 with top 100 gives 15.5, which rounds to 16, shown as 'g'.
                val level = (peak.toFloat() / top * 31).roundToInt().coerceIn(0, 31)
                append("0123456789abcdefghijklmnopqrstuv"[level])
            }
        }
    }

    data class Recording(val file: File, val durationMs: Long, val waveform: String)
}
