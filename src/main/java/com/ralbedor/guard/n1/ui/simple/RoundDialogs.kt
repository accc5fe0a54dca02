package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.PatrolPointActions
import com.ralbedor.guard.n1.ui.PrimaryButton
import com.ralbedor.guard.n1.ui.ReasonPromptKind
import com.ralbedor.guard.n1.ui.SecondaryButton
import com.ralbedor.guard.n1.ui.patrolFarLambda
import com.ralbedor.guard.n1.ui.patrolReasonLambda
import kotlin.math.roundToInt

/**
 * Asks why a point could not be marked: skipped, or marked without a location fix. Shown while the
 * state holds a reason prompt; the reason is required.
 */
@Composable
internal fun ReasonDialog(state: DutyUiState, actions: PatrolPointActions) {
    val prompt = state.reasonPrompt ?: return
    // Keyed by point and kind, so a new prompt starts with an empty reason.
    var reason by rememberSaveable(prompt.checkpointId, prompt.kind) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = actions.dismissReason,
        title = { Text(prompt.checkpointName) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (prompt.kind == ReasonPromptKind.NoFix) "Sin ubicación: escribe el motivo" else "¿Por qué no pudiste?")
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth().testTag("reason-text"),
                    label = patrolReasonLambda,
                )
            }
        },
        // A blank reason cannot be sent.
        confirmButton = {
            PrimaryButton("Guardar", reason.isNotBlank() && !state.busy, { actions.submitReason(reason.trim()) }, Modifier.testTag("reason-send"))
        },
        dismissButton = { SecondaryButton("Cancelar", true, actions.dismissReason) },
    )
}

/** Warns that the guard is outside the point's radius: walk closer, or mark it anyway. */
@Composable
internal fun FarFromPointDialog(state: DutyUiState, actions: PatrolPointActions) {
    val far = state.farFromPoint ?: return
    AlertDialog(
        onDismissRequest = actions.dismissFar,
        title = patrolFarLambda,
        text = { Text("Estás a ${far.distanceM.roundToInt()} m de ${far.checkpointName}; el punto se marca a menos de ${far.radiusM.roundToInt()} m.") },
        confirmButton = { PrimaryButton("Acercarme", true, actions.dismissFar) },
        dismissButton = { SecondaryButton("Marcar igual", true, actions.markFar) },
    )
}

/** Asks before closing a round that still has points to mark. */
@Composable
internal fun CloseWithPointsLeftDialog(state: DutyUiState, actions: PatrolPointActions) {
    val offer = state.closeWithPointsLeft ?: return
    val left = offer.pointsLeft
    AlertDialog(
        onDismissRequest = actions.keepWalking,
        title = { Text(if (left == 1) "Queda 1 punto" else "Quedan $left puntos") },
        confirmButton = { PrimaryButton("Seguir la ronda", true, actions.keepWalking) },
        dismissButton = { SecondaryButton("Cerrar igual", true, actions.closeAnyway) },
    )
}
