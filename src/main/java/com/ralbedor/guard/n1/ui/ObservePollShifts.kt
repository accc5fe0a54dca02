/*
 * Runs the shift poll loop only while the combined readiness flag is true.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * collectLatest cancels the old loop on each change, and distinctUntilChanged stops repeated
 * values from restarting it.
 */
internal suspend fun DutyViewModel.observePollShifts() =
    combine(
        screenVisible,
        sessionProfile.map { it?.accountId },
        _state.map { it.signedIn }.distinctUntilChanged(),
        transform = ::isSosReady
    )
        .distinctUntilChanged()
        .collectLatest(this::pollShiftsWhile)
