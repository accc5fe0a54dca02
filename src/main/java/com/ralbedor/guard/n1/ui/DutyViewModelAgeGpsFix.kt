/*
 * Ages the shown GPS fix in a loop: it sleeps until the fix is 120 s old by the elapsed-realtime
 * clock, then swaps in NoFix with the same timestamp, which ends the loop.
 */
package com.ralbedor.guard.n1.ui

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.location.GpsFixStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Age the displayed GPS fix. Sleeps until the fix, measured from its own
 * elapsed-realtime timestamp, is more than 120 s old and then replaces it with
 * a NoFix status. Stops when there is no fix or it is already NoFix.
 */
internal fun DutyViewModel.ageGpsFix() {
    viewModelScope.launch {
        while (true) {
            val current = _state.value.gpsFix ?: return@launch
            if (current.state == GpsFixStatus.State.NoFix) return@launch   // correct terminal
            val nowNanos = SystemClock.elapsedRealtimeNanos()
            // Wake 1 ms past the moment the fix becomes 120 s old.
            val wakeIn = (current.fixElapsedRealtimeNanos - nowNanos)
                .div(1_000_000L) + 120_001L
            // Example: a fix 30 s old gives -30000 + 120001 = 90001 ms, while one already past 120
            // s goes negative and is clamped to 1 ms.
            delay(if (wakeIn < 1L) 1L else wakeIn)                  // cancel-aware

            // The age is rechecked here because a newer fix may have replaced the one slept on; in
            // that case state stays as is and the loop sleeps again.
            _state.update { s ->
                val g = s.gpsFix ?: return@update s
                if (g.state == GpsFixStatus.State.NoFix) return@update s
                val atNanos = SystemClock.elapsedRealtimeNanos()
                val aged = g.fixElapsedRealtimeNanos
                val expired = atNanos - aged > 120_000_000_000L
                if (expired) s.copy(
                    gpsFix = GpsFixStatus(null, GpsFixStatus.State.NoFix, aged),
                ) else s
            }
        }
    }
}
