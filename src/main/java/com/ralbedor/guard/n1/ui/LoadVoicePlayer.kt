/*
 * Fetches an audio item for a thread through actions, then prepares a MediaPlayer on its local
 * path and starts playback. Outcomes are reported only through the caller's Compose state holders.
 * A null load or any setup exception sets failed instead of starting playback.
 */
package com.ralbedor.guard.n1.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.ThreadRef

internal suspend fun loadVoicePlayer(
    actions: ThreadActions,
    ref: ThreadRef,
    mediaId: String,
    failed: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    positionMs: MutableLongState,
    playerState: MutableState<MediaPlayer?>,
    rate: MutableFloatState,
) {
    val opened = actions.loadAudio(ref, mediaId)
    if (opened == null) {
        failed.value = true
        return
    }
    val created = MediaPlayer()
    val player = runCatching {
        created.apply {
            setDataSource(opened.absolutePath)
            prepare()
            // When playback finishes, the state shows it as stopped and rewound to 0 ms.
            setOnCompletionListener {
                playing.value = false
                positionMs.longValue = 0L
            }
        }
    }.onFailure { created.release() }.getOrNull()
    if (player == null) {
        failed.value = true
    } else {
        // The player is published before the rate is applied and playback starts, so callers can
        // reach it while it plays.
        playerState.value = player
        applyRate(rate, player)
        player.start()
        playing.value = true
    }
}
