package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

/** Muestra el primer punto completado que aún no se conocía y recuerda el conjunto actual. */
internal fun RondaToastCollector(
    done: Set<String>,
    known: MutableState<Set<String>>,
    shown: MutableState<String?>,
) {
    (done - known.value).firstOrNull()?.let { shown.value = it }
    // Overwriting known afterwards makes each id toast only once. An id that disappears and
    // returns counts as new again.
    known.value = done
}
