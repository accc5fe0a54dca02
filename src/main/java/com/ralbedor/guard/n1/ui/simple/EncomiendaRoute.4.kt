package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.parcel.CourierDraft
import com.ralbedor.guard.n1.porter.SiteUnit
import com.ralbedor.guard.n1.porter.UnitFilter
import com.ralbedor.guard.n1.ui.GuardSpace

/** Palabra inicial que se quita de la etiqueta de la unidad al mostrarla en la tecla. */
val UNIT_WORD_PREFIX = Regex("^\\p{L}+\\.?\\s+")

/** Vacía todo para un paquete nuevo. Con deliverySeed se conserva el courier guardado. */
fun EncomiendaRouteClearReceive(
    draft: MutableState<CourierDraft?>,
    savedCourier: MutableState<SavedCourierDraft?>,
    entry: MutableState<String?>,
    mode: MutableState<String>,
    detail: MutableState<String>,
    note: MutableState<String?>,
    extra: MutableState<String?>,
    firstChoice: MutableState<String?>,
    secondChoice: MutableState<String?>,
    thirdChoice: MutableState<String?>,
    deliverySeed: Boolean = false,
) {
    draft.value = null
    if (!deliverySeed) {
        // With deliverySeed the saved courier is kept, so the next package can reuse it.
        savedCourier.value = CourierDraft().toSaved()
    }
    entry.value = ""
    mode.value = "auto"
    detail.value = ""
    note.value = ""
    extra.value = ""
    firstChoice.value = null
    secondChoice.value = null
    thirdChoice.value = null
}

/** Elige la unidad; el teclado solo la muestra si la etiqueta es numérica. */
fun EncomiendaRoutePick(
    unitId: MutableState<String>,
    typed: MutableState<String>,
    unit: SiteUnit,
) {
    unitId.value = unit.id
    // A label with letters leaves the keypad empty, so later digits start from nothing instead of
    // being appended to it.
    typed.value = if (unit.label.all { it.isDigit() }) unit.label else ""
}

/** Agrega una tecla: guarda hasta 8 dígitos y busca la unidad que coincide exactamente. */
fun EncomiendaRouteTypeDigit(
    units: ArrayList<SiteUnit>,
    notice: MutableState<String?>,
    typed: MutableState<String>,
    unitId: MutableState<String>,
    key: String,
) {
    notice.value = null
    // Non-digit keys are dropped and the text is capped at 8 digits, so "1234567" plus "89"
    // becomes "12345678".
    typed.value = (typed.value + key).filter { it.isDigit() }.take(8)
    // Without an exact label match the selection is cleared to "", so a partial number never keeps
    // an earlier unit.
    unitId.value = UnitFilter.exact(units, typed.value)?.id ?: ""
}

/** Grilla de 3 columnas con las unidades; las filas incompletas se rellenan con espacios. */
@Composable
fun EncomiendaRouteUnits(
    rows: Int,
    selectedUnit: SiteUnit?,
    units: ArrayList<SiteUnit>,
    notice: MutableState<String?>,
    typed: MutableState<String>,
    unitId: MutableState<String>,
    keys: List<SiteUnit>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        // Only rows * 3 units are shown; the rest are dropped.
        keys.take(rows * 3).chunked(3).forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The key shows the label without its leading word, and falls back to the full
                // label if nothing would remain.
                chunk.forEach { u ->
                    val mini = UNIT_WORD_PREFIX.replace(u.label, "").ifBlank { u.label }
                    ChoiceKey(
                        mini,
                        selectedUnit?.id == u.id,
                        remember(units, notice, typed, unitId, u) {
                            {
                                notice.value = null
                                EncomiendaRoutePick(unitId, typed, u)
                            }
                        },
                        Modifier.weight(1f),
                        R.drawable.ic_home,
                        u.label,
                    )
                }
                // Pads a short last row so every key keeps a third of the width; 7 units leave 2
                // spacers.
                repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
