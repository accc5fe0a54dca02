/*
 * Supplies a slot composable showing the Spanish label for who authorizes, and the block that asks
 * it on the entry form.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import com.ralbedor.guard.n1.porter.AuthMethod
import com.ralbedor.guard.n1.porter.HouseholdPerson

internal val authorizerBlockLambda: @Composable () -> Unit = {
    Text("Quién autoriza")
}

/**
 * Who authorizes the entry: a resident of the unit ([residents]; [selected] holds the resident's
 * id, or "otro" for someone else, whose name is [typed]) and how ([method]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AuthorizerBlock(
    enabled: Boolean,
    visible: Boolean,
    residents: List<HouseholdPerson>,
    selected: String,
    typed: String,
    loading: Boolean,
    method: AuthMethod?,
    readOnly: Boolean,
    onSelect: (String) -> Unit,
    onTyped: (String) -> Unit,
    onMethod: (AuthMethod) -> Unit,
    requester: FocusRequester,
) {
    if (!visible) return
    Column(Modifier.fillMaxWidth().testTag("autoriza"), verticalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
        authorizerBlockLambda()
        if (loading) Text("Cargando residentes…")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
            (residents.map { it.id to it.fullName } + ("otro" to "Otra persona")).forEach { (id, label) ->
                FilterChip(selected = selected == id, onClick = { onSelect(id) }, enabled = enabled && !readOnly, label = { Text(label) })
            }
        }
        if (selected == "otro") {
            OutlinedTextField(
                value = typed,
                onValueChange = onTyped,
                readOnly = readOnly,
                label = { Text("Nombre de quien autoriza") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag("autoriza-nombre"),
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm)) {
            listOf(AuthMethod.Intercom, AuthMethod.Phone, AuthMethod.InPerson, AuthMethod.WorkOrder).forEach { m ->
                FilterChip(selected = method == m, onClick = { onMethod(m) }, enabled = enabled && !readOnly, label = { Text(m.label) })
            }
        }
    }
}
