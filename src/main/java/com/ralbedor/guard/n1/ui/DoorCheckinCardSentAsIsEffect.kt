/*
 * When a check-in sent as is comes back with a door error, clears the flag and reopens the let-in
 * form by setting mode to "in"; otherwise it does nothing.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.PorteriaUiState

internal suspend fun doorCheckinCardSentAsIsEffect(
    state: PorteriaUiState,
    sentAsIs: MutableState<Boolean>,
    mode: MutableState<String?>,
) {
    if (sentAsIs.value && state.doorError != null) {
        sentAsIs.value = false
        mode.value = "in"
    }
}
