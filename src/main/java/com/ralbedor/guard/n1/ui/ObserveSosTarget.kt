/*
 * Restarts the SOS central watch on each target change.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The target is null when the screen is hidden or there is no phone, so the watch returns at once;
 * a changed count restarts it too.
 */
internal suspend fun DutyViewModel.observeSosTarget() =
    combine(
        screenVisible,
        _state.map { it.centralPhone },
        readSosCentralNow,
        transform = ::sosTargetOrNull,
    )
        .distinctUntilChanged()
        .collectLatest(this::watchSosCentral)
