/*
 * Provides four slot composables for a door check-in form: name and reason labels, an error text
 * for an invalid RUT, and a check icon marking a valid RUT.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.DoorCheckin
import com.ralbedor.guard.n1.porter.DoorCheckins
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.SiteUnit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

internal val doorCheckinsNameLambda: @Composable () -> Unit = {
    Text("Nombre")
}

/**
 * This icon has a content description, so screen readers announce the valid state. Its tint comes
 * from the theme's primary color.
 */
internal val doorCheckinsCheckIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_check), contentDescription = "RUT válido",
        tint = MaterialTheme.colorScheme.primary)
}

internal val doorCheckinsRutErrorLambda: @Composable () -> Unit = {
    Text("El RUT no es válido")
}

internal val doorCheckinsReasonLambda: @Composable () -> Unit = {
    Text("Motivo")
}

/**
 * The door check-ins waiting at the gate: each shows who asks, for which unit and with which
 * document, with "Dejar entrar" (the entry pre-filled from the check-in) and "Rechazar" (with its
 * required reason). A check-in being answered has its buttons off.
 */
@Composable
internal fun DoorCheckinsCard(
    door: List<DoorCheckin>,
    units: List<SiteUnit>,
    busy: Set<String>,
    notice: String?,
    error: String?,
    actions: DoorActions,
) {
    if (door.isEmpty() && notice == null && error == null) return
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("puerta"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            Text(
                "En la puerta · ${door.size}",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.semantics { heading() },
            )
            notice?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            }
            door.forEach { checkin -> DoorCheckinRow(checkin, units, checkin.id in busy, actions) }
        }
    }
}

@Composable
private fun DoorCheckinRow(checkin: DoorCheckin, units: List<SiteUnit>, busy: Boolean, actions: DoorActions) {
    var rejecting by rememberSaveable(checkin.id) { mutableStateOf(false) }
    var reason by rememberSaveable(checkin.id) { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("puerta-${checkin.id}"),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        Text(checkin.visitorName.ifBlank { "Sin nombre" }, style = MaterialTheme.typography.titleSmall)
        val doc = checkin.docNumber?.let { number ->
            if (checkin.docType == DocType.Rut) Rut.parse(number)?.let(Rut::format) ?: number else number
        }
        Text(
            listOfNotNull("Dice que va a ${checkin.unitLabel}", doc).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (rejecting) {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = doorCheckinsReasonLambda,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
            if (rejecting) {
                OutlinedButton(onClick = { rejecting = false }, enabled = !busy) { Text("Cancelar") }
                Button(onClick = { actions.reject(checkin.id, reason) }, enabled = !busy) { Text("Rechazar") }
            } else {
                OutlinedButton(onClick = { rejecting = true }, enabled = !busy) { Text("Rechazar") }
                Button(
                    onClick = { actions.accept(checkin.id, DoorCheckins.prefill(checkin, units)) },
                    enabled = !busy,
                    modifier = Modifier.testTag("puerta-aceptar"),
                ) { Text("Dejar entrar") }
            }
        }
    }
}
