package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

import com.ralbedor.guard.n1.parcel.LabelReading

/**
 * Apply a label-read result: show what the camera saw, and (for a Found read)
 * pre-fill the unit + recipient.
 */
@Suppress("NestedBlockDepth")
internal fun readLabel(
    labelNote: MutableState<LabelNote?>,
    selectedId: MutableState<String>,
    digits: MutableState<String>,
    recipientName: MutableState<String>,
    recipientChoice: MutableState<String>,
    reading: LabelReading,
) {
    // A note is set for every reading kind, so a failed read also replaces an older note.
    labelNote.value =
        when (reading) {
            is LabelReading.Found -> {
                LabelNote("De la etiqueta", recipient = reading.recipient)
            }
            is LabelReading.Doubt -> {
                LabelNote("De la etiqueta", choiceIds = reading.units.map { it.id })
            }
            LabelReading.Unread -> {
                LabelNote("No se leyó")
            }
        }
    when (reading) {
        is LabelReading.Found -> {
            EncomiendaRoutePick(selectedId, digits, reading.unit)
            // A Found read with no recipient keeps whatever name is already entered.
            reading.recipient?.let {
                recipientName.value = it
                // "auto" marks the name as coming from the label, not from the guard.
                recipientChoice.value = "auto"
            }
        }
        is LabelReading.Doubt -> {
            // Several candidate units: leave the choice to the guard.
            digits.value = ""
            selectedId.value = ""
        }
        // An unread label leaves the unit and digits as they were.
        LabelReading.Unread -> Unit
    }
}
