/*
 * Starts or stops Tracker whenever the state's on-duty flag changes, its first value included.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun DutyViewModel.watchDutyState() {
    _state.map { it.onDuty }.distinctUntilChanged().collect { onDutyRef ->
        if (onDutyRef) {
            Tracker.start(getApplication())
        } else {
            Tracker.stop(getApplication())
        }
    }
}
