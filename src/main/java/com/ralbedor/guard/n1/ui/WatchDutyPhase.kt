package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Reacts to each distinct duty phase.
internal suspend fun DutyViewModel.watchDutyPhase() =
    _state
        .map { it.phase }
        .distinctUntilChanged()
        .collect { phase -> onDutyPhaseChanged(phase) }
