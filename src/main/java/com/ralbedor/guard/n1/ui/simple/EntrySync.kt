package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.ralbedor.guard.n1.ui.EntryStep

/**
 * Watches the engine's entry counter and advances the flow when it ticks.
 */
@Composable
internal fun syncEntries(
    entriesSaved: Int,
    entriesSeen: MutableIntState,
    visitForm: MutableIntState,
    entryStep: MutableState<EntryStep>,
) {
    LaunchedEffect(entriesSaved) {
        // The effect also runs on first composition; comparing against entriesSeen keeps an
        // already acknowledged count from resetting the form.
        if (entriesSaved != entriesSeen.intValue) {
            // Acknowledge the new count, start a fresh form and go back to the first step.
            entriesSeen.intValue = entriesSaved
            // A jump of several saves, e.g. 2 to 4, still causes one reset.
            visitForm.intValue = visitForm.intValue + 1
            entryStep.value = EntryStep.Rut
        }
    }
}
