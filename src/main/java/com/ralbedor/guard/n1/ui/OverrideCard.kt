package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

/**
 * The supervisor's authorisation to clock in, in each state of [ask]: offered (with the reason
 * to send), saved to send, awaiting the decision, approved or rejected.
 */
@Composable
fun OverrideCard(ask: OverrideAsk, busy: Boolean, override: OverrideActions) {
    val copy = overrideCopy(ask)
    val colors = copy.tone.colors()
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("override-card"),
        shape = MaterialTheme.shapes.medium,
        color = colors.container,
        contentColor = colors.onContainer,
        border = BorderStroke(GuardSize.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        ) {
            Text(
                copy.headline,
                modifier = Modifier.semantics {
                    heading()
                    liveRegion = LiveRegionMode.Polite
                },
                style = MaterialTheme.typography.titleMedium,
            )
            if (copy.detail.isNotBlank()) Text(copy.detail, style = MaterialTheme.typography.bodyMedium)
            when (ask) {
                is OverrideAsk.Offered -> {
                    // The reason is required: the request is not sent blank.
                    var reason by rememberSaveable { mutableStateOf("") }
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        modifier = Modifier.fillMaxWidth().testTag("override-motivo"),
                        enabled = !busy,
                        label = overridePanelLambda,
                    )
                    PrimaryButton("Pedir autorización", !busy && reason.isNotBlank(), { override.request(reason) })
                }
                is OverrideAsk.Waiting -> SecondaryButton("Revisar respuesta", !busy, override.check)
                else -> {}
            }
        }
    }
}

/** Headline, detail and tone of the card for each state of [ask]. */
internal fun overrideCopy(ask: OverrideAsk): OverrideCopy = when (ask) {
    is OverrideAsk.Offered -> OverrideCopy("Necesitas autorización del supervisor", ask.why, Tone.Warn)
    is OverrideAsk.Queued ->
        OverrideCopy("Solicitud guardada en el teléfono", "${ask.reason}. Se enviará al volver la conexión.", Tone.Warn)
    is OverrideAsk.Waiting -> OverrideCopy(
        "Esperando al supervisor",
        if (ask.autoCheck) "${ask.reason}. La respuesta se revisa sola." else ask.reason,
        Tone.Info,
    )
    is OverrideAsk.Approved -> OverrideCopy(
        "El supervisor autorizó tu entrada",
        listOf(ask.note, if (ask.waivesFace) "Puedes entrar sin verificar el rostro." else "")
            .filter { it.isNotBlank() }.joinToString(" "),
        Tone.Ok,
    )
    is OverrideAsk.Rejected -> OverrideCopy("El supervisor rechazó tu entrada", ask.note, Tone.Danger)
}
