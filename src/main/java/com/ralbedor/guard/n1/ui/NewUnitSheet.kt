/*
 * Shows a bottom sheet where the guard types a unit label and either picks a matching unit already
 * in the list or asks for a new one. The match ignores case and surrounding spaces, and it is
 * checked again on every recomposition, so the button's text and action follow the typed label.
 * Asking launches submitNewUnit on the sheet's coroutine scope, which sends each possible outcome
 * to a callback or to the error text under the field. Two remembered states tie the parts
 * together: sending disables the button while a create runs, and problem marks the field as in
 * error until the guard edits it.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import com.ralbedor.guard.n1.porter.NewUnitMode
import com.ralbedor.guard.n1.porter.SiteUnit
import kotlinx.coroutines.launch
import androidx.compose.ui.focus.FocusRequester
import com.ralbedor.guard.n1.porter.NewUnitResult

/**
 * Any exception from requestFocus is swallowed, so a failed focus request leaves focus where it
 * was instead of failing the effect that calls it.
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
    // The finally clears sending even if create throws or the coroutine is cancelled, while the
    // exception itself still propagates.
    try {
        // Requested reports the label carried by the result, not the label passed in.
        when (val result = create(label)) {
            is NewUnitResult.Ready -> onReady(result.unit.id, result.existed)
            is NewUnitResult.Requested -> onRequested(result.label)
            // Offline and Failed keep the sheet open and put their text under the field, which
            // shows it as an error.
            NewUnitResult.Offline -> problem.value = "No se creó"
            is NewUnitResult.Failed -> problem.value = result.message
        }
    } finally {
        // Without this reset the button would stay disabled after any outcome, because its enabled
        // check requires sending to be false.
        sending.value = false
    }
}

/**
 * The sheet for a unit missing from the list: the guard checks the typed label and asks for it
 * ([NewUnitMode.Request]: the administration reviews it). A unit made at once (or found already)
 * is chosen through [onReady] with a notice; a request or a failure closes the sheet through
 * [onDone] with the words to show under the unit field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NewUnitSheet(
    units: List<SiteUnit>,
    typed: String,
    mode: NewUnitMode,
    create: suspend (String) -> NewUnitResult,
    onReady: (id: String, notice: String?) -> Unit,
    onDone: (notice: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scope belongs to this composition, so closing the sheet cancels a create still in
    // progress.
    val scope = rememberCoroutineScope()
    // Seeded once from the trimmed typed text, so a later change to typed does not overwrite what
    // the guard has edited.
    val label = remember { mutableStateOf(typed.trim()) }
    val problem = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val numberFocus = remember { FocusRequester() }
    // A label already in the list is picked instead of asked for again.
    val existing = units.firstOrNull { it.label.equals(label.value.trim(), ignoreCase = true) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(GuardSpace.lg).testTag("nueva-unidad"),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            Text("Depto nuevo", style = MaterialTheme.typography.titleLarge)
            Text(
                when (mode) {
                    // The when is used as an expression, so every NewUnitMode value needs its own
                    // text here.
                    NewUnitMode.Request -> "Se pide a la administración; mientras tanto puedes registrar sin depto."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Editing clears problem, so the error text disappears as soon as the guard changes
            // the label.
            OutlinedTextField(
                value = label.value,
                onValueChange = { label.value = it; problem.value = null },
                label = porteriaDeptLambda,
                singleLine = true,
                isError = problem.value != null,
                supportingText = problem.value?.let { words -> { Text(words) } },
                modifier = Modifier.fillMaxWidth().focusRequester(numberFocus),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
                OutlinedButton(onClick = onDismiss) { Text("Cancelar") }
                // For example, with a unit labelled "101" in the list and " 101 " typed, the
                // button reads "Elegir" and picks that unit without calling create. A
                // whitespace-only label keeps the button disabled.
                Button(
                    onClick = {
                        if (existing != null) {
                            onReady(existing.id, null)
                        } else {
                            // Set before the coroutine starts, so the button shows as disabled on
                            // the next recomposition.
                            sending.value = true
                            scope.launch {
                                // An existing unit produces "Ese depto ya estaba", a new one
                                // "Depto creado", and a request reaches onDone with the requested
                                // label.
                                submitNewUnit(
                                    create, label.value.trim(),
                                    { id, existed -> onReady(id, if (existed) "Ese depto ya estaba" else "Depto creado") },
                                    { asked -> onDone("Se pidió $asked a la administración") },
                                    problem, sending,
                                )
                            }
                        }
                    },
                    enabled = !sending.value && label.value.isNotBlank(),
                ) { Text(if (existing != null) "Elegir" else "Pedir depto") }
            }
        }
    }
    // The Unit key runs this once, when the sheet enters composition.
    LaunchedEffect(Unit) { focusNumberField(numberFocus) }
}
