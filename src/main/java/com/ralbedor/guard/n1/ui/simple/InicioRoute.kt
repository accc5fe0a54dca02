/*
 * Composables for the home route: ClockOutSheet dims the screen and shows the clock-out panel in a
 * sheet anchored to the bottom. ShiftAsks shows a retry button while clock-in is unconfirmed and
 * an assistant strip for the current proposal. Back, a tap on the veil and the panel's own cancel
 * all call the same onCancel. A proposal the guard put off stays hidden until its subject changes,
 * and this memory survives recreation through saveable state.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.ui.ClockOutPanel
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.HandoverNote
import com.ralbedor.guard.n1.ui.Propuesta

/**
 * Defined on BoxScope because matchParentSize and align need the enclosing Box, so it draws over
 * any siblings declared before it.
 */
@Composable
fun BoxScope.ClockOutSheet(
    state: DutyUiState,
    note: HandoverNote,
    onNote: (HandoverNote) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // While the sheet is composed, the system back gesture cancels the sheet instead of leaving
    // the screen.
    BackHandler(onBack = onCancel)

    // Velo que cubre la pantalla; tocarlo cancela.
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onCancel,
            ),
    )
    // Declared after the veil so it draws on top and takes its own taps. Its width is capped at
    // GuardSize.contentMax and its bottom corners are squared because it rests on the screen edge.
    Surface(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .widthIn(max = GuardSize.contentMax)
            .fillMaxWidth()
            .testTag("terminar-hoja"),
        shape = MaterialTheme.shapes.extraLarge.copy(
            bottomStart = ZeroCornerSize,
            bottomEnd = ZeroCornerSize,
        ),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        ClockOutPanel(state, note, onNote, onConfirm, onCancel)
    }
}

@Composable
fun ShiftAsks(
    state: DutyUiState,
    propuesta: Propuesta?,
    onPropuesta: (Propuesta) -> Unit,
    onRetryClockIn: () -> Unit,
) {
    // Holds the subject of the proposal dismissed with "later"; null means nothing is put off.
    var putOff by rememberSaveable { mutableStateOf<String?>(null) }
    // Cambió la propuesta → se olvida la que se dejó para después.
    LaunchedEffect(propuesta?.asunto) {
        // Example: the guard puts off "A" and the proposal becomes null. The key changes, null
        // differs from "A", and putOff is cleared, so "A" shows again if it returns.
        if (propuesta?.asunto != putOff) putOff = null
    }

    // This button appears only for an unconfirmed clock-in, and it is disabled while state.busy is
    // set.
    if (state.session is DutySession.ClockInUnconfirmed) {
        BigAction(
            label = "Reintentar entrada",
            icon = R.drawable.ic_refresh,
            onClick = onRetryClockIn,
            enabled = !state.busy,
            style = BigActionStyle.Outline,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // La propuesta dejada para después no se vuelve a mostrar.
    val mostrar = propuesta?.takeIf { it.asunto != putOff }
    // Matching is by subject alone, so a new proposal with a put-off subject stays hidden.
    if (mostrar != null) {
        AssistantStrip(
            propuesta = mostrar,
            nextRound = null,
            onRun = onPropuesta,
            onLater = { later -> putOff = later.asunto },
            onClick = null,
            enabled = !state.busy,
        )
    }
}
