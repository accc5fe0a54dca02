package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Arms or disarms the sampler's standby when the tracking standby flag changes.
internal suspend fun DutyViewModel.watchTrackingStandby() =
    _state
        .map { it.trackingStandby == true }
        .distinctUntilChanged()
        .collect { ready ->
            if (ready) {
                // Uses the speed at the moment standby turns on; later speed changes alone do not
                // re-arm it.
                sampler.armStandby(_state.value.observedSpeed)
            } else {
                sampler.disarmStandby()
            }
        }
