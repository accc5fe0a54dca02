package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.Suggestion

/**
 * Aplica una sugerencia elegida. Expected → entrega el id de la visita.
 * Frequent → cambia el tipo de documento y carga el número (RUT con máscara)
 * con el cursor al final.
 */
class SuggestionPickHandler(
    private val onVisitPicked: (String) -> Unit,
    private val docTypeState: MutableState<DocType>,
    private val numberState: MutableState<String>,
    private val resetState: MutableState<String?>,
    private val extraResetState: MutableState<String?>,
    private val photoState: MutableState<OnlineIdPhoto>,
    private val replayState: MutableState<ReplayState>,
    private val rangeState: MutableState<TextRange>,
    private val textState: MutableState<String>,
) : (Suggestion) -> Unit {
    override fun invoke(picked: Suggestion) {
        when (picked) {
            is Suggestion.Expected -> {
                onVisitPicked(picked.visitId)
            }
            is Suggestion.Frequent -> {
                // numberState is handed to the document switch, so the new number is written only
                // after it returns; written before, the switch could overwrite it.
                switchDocument(
                    docTypeState,
                    numberState,
                    resetState,
                    extraResetState,
                    photoState,
                    replayState,
                    picked.docType,
                )
                // Con RUT el número se muestra con la máscara.
                val number =
                    if (picked.docType == DocType.Rut) Rut.asYouType(picked.docNumber) else picked.docNumber
                numberState.value = number
                // A collapsed range at the text length puts the cursor after the last character,
                // e.g. a 12-character masked value gives TextRange(12).
                rangeState.value = TextRange(number.length)
                textState.value = number
            }
        }
    }
}
