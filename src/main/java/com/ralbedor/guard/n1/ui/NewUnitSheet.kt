package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ralbedor.guard.n1.porter.NewUnitResult

/**
 * Any exception from requestFocus is swallowed, so a failed focus request leaves focus unchanged.
 */
internal fun focusNumberField(numberFocus: FocusRequester) { runCatching { numberFocus.requestFocus() } }

/** Crea la unidad e informa el resultado; siempre libera el estado de envío. */
internal suspend fun submitNewUnit(
    create: suspend (String) -> NewUnitResult,
    label: String,
    onReady: (String, Boolean) -> Unit,
    onRequested: (String) -> Unit,
    problem: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        when (val result = create(label)) {
            is NewUnitResult.Ready -> onReady(result.unit, result.existed)
            is NewUnitResult.Requested -> onRequested(result.label)
            NewUnitResult.Offline -> problem.value = "No se creó"
            is NewUnitResult.Failed -> problem.value = result.message
        }
    } finally {
        // Runs even if create throws or the coroutine is cancelled, so sending is cleared on every
        // path.
        sending.value = false
    }
}
