package com.ralbedor.guard.n1.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * While playing stays true, it copies the player's current position into positionMs every 100 ms.
 */
private class VoicePlayerLoop(
    private val playing: MutableState<Boolean>,
    private val player: MutableState<MediaPlayer?>,
    private val positionMs: androidx.compose.runtime.MutableLongState,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        while (playing.value) {
            // If the player is null or the read throws, the last known position is kept.
            positionMs.longValue =
                runCatching { player.value?.currentPosition?.toLong() }.getOrNull()
                    ?: positionMs.longValue
            // playing is rechecked only after each delay, so a stop can take up to 100 ms to end
            // the loop.
            delay(100)
        }
    }
}
