/*
 * SOS from anywhere: the shared SOS handle, the SOS button for dialogs, and the app's alert dialog
 * that carries it.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The app's alert dialog: the Material dialog with the dialog SOS button under its text, so SOS
 * stays one tap away while a dialog covers the screen.
 */
@Composable
fun GuardAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
                text?.invoke()
                DialogSosButton(onDismissRequest)
            }
        },
    )
}

/**
 * The SOS handle shared with overlays, so they can open the SOS flow.
 */
val LocalSosHandle = staticCompositionLocalOf { SosHandle() }

/**
 * An SOS button for dialogs: dismisses the dialog, then opens SOS. Shows nothing while
 * no SOS opener is registered.
 */
@Composable
fun DialogSosButton(onDismiss: () -> Unit) {
    // A null opener returns before any button is emitted.
    val open = LocalSosHandle.current.open ?: return
    val status = LocalGuardStatus.current
    Button(
        onClick = {
            onDismiss()
            open()
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .semantics { role = Role.Button },
        colors = ButtonDefaults.buttonColors(containerColor = status.sos, contentColor = status.onSos),
    ) {
        Text("SOS")
    }
}

/**
 * Registers [openSos] on the shared SOS handle for as long as this is composed.
 */
@Composable
fun ProvideSosToOverlays(openSos: () -> Unit) {
    val handle = LocalSosHandle.current
    val latest = rememberUpdatedState(openSos)
    // Keyed on the handle: if a different handle is provided, the old one is cleared before the
    // new one is set.
    DisposableEffect(handle) {
        // Reads the callback through `latest`, so a recomposition with a new `openSos` reaches the
        // handle without re-registering it.
        handle.open = { latest.value() }
        // Clearing on dispose makes `DialogSosButton` render nothing once this leaves composition.
        onDispose { handle.open = null }
    }
}

/** Hoisted state for the SOS overlay; holds null while no SOS opener is registered. */
class SosHandle {
    // Under the never-equal policy, writing the same value again still counts as a change and
    // notifies readers.
    var open: (() -> Unit)? by mutableStateOf(null, neverEqualPolicy())
}
