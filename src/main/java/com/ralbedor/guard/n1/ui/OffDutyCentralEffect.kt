/*
 * Effect that sets openState to true when the duty state has a positive push-open count aimed at
 * PushScreen.Central.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.push.PushScreen

private class OffDutyCentralEffect(
    private val state: DutyUiState,
    private val openState: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // openState is never reset here, so a zero count or another screen leaves it unchanged.
        if (state.pushOpenCount > 0 && state.pushScreen == PushScreen.Central) {
            openState.value = true
        }
    }
}
