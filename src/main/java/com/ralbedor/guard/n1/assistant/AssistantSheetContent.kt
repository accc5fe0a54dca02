/*
 * Draws the assistant sheet from the current step of a shown assistant state, and wires each
 * control to a callback in the actions object. Any other state draws nothing. A shown state gets a
 * title, an offline notice when needed, then one branch per step kind. Every branch except the
 * button list ends with a Volver button. Controls that reach the server are disabled while
 * offline, and the draft field is locked while a save runs or after it succeeds.
 */
package com.ralbedor.guard.n1.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The assistant sheet: the offered buttons, then the chosen button's answer, note, draft or
 * problem. Asking needs the network, so the buttons are off while [online] is false.
 */
@Composable
fun AssistantSheetContent(ui: AssistantUi, actions: AssistantActions, online: Boolean) {
    // Any ui other than Shown returns here, so not even the column or its "asistente" test tag is
    // drawn.
    val shown = ui as? AssistantUi.Shown ?: return
    // verticalScroll lets a long answer or draft scroll inside the sheet rather than being cut
    // off.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).testTag("asistente"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Asistente", style = MaterialTheme.typography.titleLarge)
        // The notice only explains why buttons are disabled; the step below still renders as
        // usual.
        if (!online) {
            Text("Sin conexión. El asistente vuelve cuando haya red.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        when (val step = shown.step) {
            // Only offer buttons that are QuickButton instances appear, and any other kind in the
            // list is skipped; each gets the tag "asistente-" plus its id for tests.
            AssistantStep.Buttons ->
                shown.offer.buttons.filterIsInstance<QuickButton>().forEach { button ->
                    OutlinedButton(
                        onClick = { actions.tap(button) },
                        enabled = online,
                        modifier = Modifier.fillMaxWidth().testTag("asistente-${button.id}"),
                    ) { Text(button.label) }
                }
            is AssistantStep.Asking -> {
                // While asking there is no retry or cancel, only the spinner and Back, which stays
                // enabled even offline.
                Text(step.label, style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(20.dp))
                    Text("Pensando…")
                }
                Back(actions)
            }
            is AssistantStep.Answer -> {
                Text(step.label, style = MaterialTheme.typography.titleMedium)
                Text(step.text, modifier = Modifier.testTag("asistente-respuesta"))
                Back(actions)
            }
            is AssistantStep.Note -> {
                // Every keystroke goes to actions.note and the field shows step.text, so the typed
                // note lives in the state, not in this composable.
                OutlinedTextField(
                    value = step.text,
                    onValueChange = actions.note,
                    modifier = Modifier.fillMaxWidth().testTag("asistente-nota"),
                    label = { Text("Nota") },
                    minLines = 3,
                )
                // Redactar needs both the network and a non-blank note; a note of only spaces
                // leaves it disabled.
                Button(
                    onClick = actions.sendNote,
                    enabled = online && step.text.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Redactar") }
                Back(actions)
            }
            is AssistantStep.Problem -> {
                Text(step.label, style = MaterialTheme.typography.titleMedium)
                Text(step.problem.text, color = MaterialTheme.colorScheme.error)
                // Retry stays disabled offline, like every other control that asks the server.
                Button(onClick = actions.retry, enabled = online, modifier = Modifier.fillMaxWidth()) { Text("Reintentar") }
                Back(actions)
            }
            is AssistantStep.Drafted -> {
                // The field locks once saving starts and stays locked after a successful save, so
                // the text cannot change under a running save.
                OutlinedTextField(
                    value = step.text,
                    onValueChange = actions.edit,
                    enabled = !step.saving && !step.saved,
                    modifier = Modifier.fillMaxWidth().testTag("asistente-borrador"),
                    label = { Text("Borrador para el libro") },
                    minLines = 3,
                )
                // After a save, the confirmation replaces the button, so the entry cannot be saved
                // a second time from this step.
                if (step.saved) {
                    Text("Guardado en el libro.")
                } else {
                    // The label reads Guardando while saving, and the button is disabled then,
                    // offline, or when the draft is blank.
                    Button(
                        onClick = actions.save,
                        enabled = online && !step.saving && step.text.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (step.saving) "Guardando…" else "Guardar en el libro") }
                }
                Back(actions)
            }
        }
    }
}

@Composable
private fun Back(actions: AssistantActions) {
    // Back is the only way out of any step other than the button list.
    TextButton(onClick = actions.back) { Text("Volver") }
}
