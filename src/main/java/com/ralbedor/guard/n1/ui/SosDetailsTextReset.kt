package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SosDetailsTextReset(private val details: SosDetails, private val textDelegate: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    // Once the details were sent or queued, the text box is cleared.
    override suspend fun invoke(scope: CoroutineScope) {
        // In any other state the text stays as it is, so an unsent draft survives.
        if (details is SosDetails.Sent || details is SosDetails.Queued) {
            textDelegate.value = ""
        }
    }
}
