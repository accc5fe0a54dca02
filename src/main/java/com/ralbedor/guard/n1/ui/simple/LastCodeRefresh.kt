package com.ralbedor.guard.n1.ui.simple

import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.ralbedor.guard.n1.porter.PassScan
import com.ralbedor.guard.n1.porter.PorteriaUiState

/**
 * Re-stamps [lastCode] with the current time once the pass scan is idle again,
 * keeping the code it already holds.
 */
@Composable
internal fun refreshLastCode(
    porter: PorteriaUiState,
    lastCode: MutableState<Pair<String, Long>?>,
) {
    // Runs on first composition and on each change of pass; a null lastCode stays null.
    LaunchedEffect(porter.pass) {
        val previous = lastCode.value
        if (porter.pass == PassScan.Idle && previous != null) {
            // elapsedRealtime counts from boot including sleep, so clock changes leave it
            // unaffected.
            lastCode.value = previous.first to SystemClock.elapsedRealtime()
        }
    }
}
