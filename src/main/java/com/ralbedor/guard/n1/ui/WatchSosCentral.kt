package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.delay

/**
 * Polling del central SOS mientras haya destino; sin destino no pregunta nada.
 */
internal suspend fun DutyViewModel.watchSosCentral(target: Pair<String, Int>?) {
    // A null target means no polling; collectLatest restarts this once one appears.
    if (target == null) return
    // Read the central once right away, not 5 s later.
    readSosCentral()
    // Runs until cancelled, which happens whenever a new distinct target arrives.
    while (true) {
        // While the central refused, back off to one probe a minute.
        val refused = _state.value.sos.last?.centralRefused == true
        delay(if (refused) 60_000L else 5_000L)
        if (target == null) break
        readSosCentral()
    }
}
