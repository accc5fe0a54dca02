package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import com.ralbedor.guard.n1.resident.ResidentRequestUiState

// When the sent count differs from the one last seen, record the new count and
// clear the form.
private fun resetFormAfterSend(
    requests: ResidentRequestUiState,
    sentSeen: MutableIntState,
    name: MutableState<String>,
    email: MutableState<String>,
    unitId: MutableState<String>,
    unitQuery: MutableState<String>,
) {
    // Comparing counts rather than a flag clears the form once per new send; an unchanged count
    // leaves typed input alone.
    if (requests.sent != sentSeen.intValue) {
        sentSeen.intValue = requests.sent
        name.value = ""
        email.value = ""
        unitId.value = ""
        unitQuery.value = ""
    }
}
