/*
 * Builds the page where a guard files a resident's request to join: a row of unit chips, name and
 * email fields, a send button, and the cards of requests already sent. The draft fields and a
 * sending flag live in saveable state. The send runs in a coroutine through the porter actions.
 * The request desk in the duty state supplies the form error and the rows already sent.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.resident.ResidentRequestDraft
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.PorteriaActions
import kotlinx.coroutines.launch

/**
 * A resident's request to join: the unit, the name and the email, sent through [actions]; below,
 * the requests already sent with their state (a refused send offers a retry).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.NuevoResidentePage(
    state: DutyUiState,
    actions: PorteriaActions,
    onBack: () -> Unit,
    sosAction: @Composable ColumnScope.() -> Unit,
) {
    TaskHeader("Nuevo residente", R.drawable.ic_person_add, onBack)
    sosAction()
    // The form error and the sent rows come only from the state passed in, so they change when the
    // caller recomposes this page with a new DutyUiState.
    val desk = state.residentRequests
    val scope = rememberCoroutineScope()
    // Kept with rememberSaveable, so the draft survives a configuration change; an empty unitId
    // means no chip shows as selected, since each chip compares its own id with it.
    var unitId by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var sending by rememberSaveable { mutableStateOf(false) }

    Text("Depto", style = MaterialTheme.typography.labelLarge)
    FlowRow(
        modifier = Modifier.testTag("solicitud-deptos"),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        // Only active units are offered; tapping a chip replaces the earlier choice, so at most
        // one unit is selected.
        state.porter.units.filter { it.active }.forEach { unit ->
            FilterChip(
                selected = unit.id == unitId,
                onClick = { unitId = unit.id },
                label = { Text(unit.label) },
                modifier = Modifier.testTag("solicitud-depto-${unit.id}"),
            )
        }
    }
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = { Text("Nombre") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        modifier = Modifier.fillMaxWidth().testTag("solicitud-nombre"),
    )
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        label = { Text("Correo") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth().testTag("solicitud-correo"),
    )
    desk.formError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("solicitud-error")) }
    BigAction(
        "Enviar",
        R.drawable.ic_send,
        {
            // Set before the launch, so the button disables at once and a second tap cannot start
            // another send while this one is pending.
            sending = true
            scope.launch {
                // A saved request clears the form for the next one; a refused one keeps it.
                if (actions.submitResidentRequest(ResidentRequestDraft(unitId, name, email))) {
                    unitId = ""
                    name = ""
                    email = ""
                }
                // Reset on both outcomes, so after a refused send the button works again and the
                // form is still filled.
                sending = false
            }
        },
        Modifier.fillMaxWidth().testTag("solicitud-enviar"),
        BigActionStyle.Primary,
        false,
        enabled = !sending,
    )
    // Each card's retry goes by the row's key, and the sending flag is passed along with the row.
    desk.rows.forEach { row -> RequestCard(row, sending) { actions.retryResidentRequest(it.key) } }
}
