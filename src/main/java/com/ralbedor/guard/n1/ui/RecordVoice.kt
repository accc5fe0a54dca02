/*
 * Starts a microphone recording into a temporary m4a file in the cache directory and stores the
 * recorder, file, start time and cleared samples on the shared VoiceRecorder. It then polls until
 * five minutes pass, adding amplitude samples and updating elapsed. At that point it calls onDone
 * with the result of stop(true). If setup fails, started becomes false and nothing is polled.
 */
package com.ralbedor.guard.n1.ui

import android.media.MediaRecorder
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.VoiceRecorder
import java.io.File
import kotlinx.coroutines.delay

internal suspend fun recordVoice(
    recorder: VoiceRecorder,
    onDone: (VoiceRecorder.Recording?) -> Unit,
    started: MutableState<Boolean?>,
    elapsed: MutableLongState,
) {
    recorder.stop(false)
    val file = File.createTempFile("voice-", ".m4a", recorder.context.cacheDir)
    val mediaRecorder = recorder.newRecorder()
    // MediaRecorder needs the audio source, then the output format, then the encoder, before
    // prepare and start.
    val begun = try {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioSamplingRate(44_100)
        mediaRecorder.setAudioEncodingBitRate(64_000)
        mediaRecorder.setOutputFile(file.absolutePath)
        mediaRecorder.prepare()
        mediaRecorder.start()
        // The shared fields are written only after start succeeds, so a failed setup leaves them
        // unchanged.
        recorder.recorder = mediaRecorder
        recorder.file = file
        recorder.startedAt = System.currentTimeMillis()
        recorder.samples.clear()
        true
    } catch (e: Exception) {
        // On failure the recorder is released and the empty temp file is deleted.
        mediaRecorder.release()
        file.delete()
        false
    }
    started.value = begun

    if (started.value != true) {
        return
    }
    // Sample the amplitude every 100 ms and stop automatically after five minutes.
    while (true) {
        delay(100)
        // A failing maxAmplitude read is stored as sample 0.
        recorder.recorder?.let { recorder.samples.add(runCatching { it.maxAmplitude }.getOrDefault(0)) }
        // For example, a start 2,350 ms ago gives elapsed 2,350. If the recorder is cleared
        // elsewhere, elapsed stays 0 and the loop ends only by cancellation at delay.
        elapsed.longValue = if (recorder.recorder == null) 0L else System.currentTimeMillis() - recorder.startedAt
        if (elapsed.longValue >= 300_000L) {
            onDone(recorder.stop(true))
            return
        }
    }
}
