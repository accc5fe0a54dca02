package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The SOS handle shared with overlays, so they can open the SOS flow.
 */
val LocalSosHandle = staticCompositionLocalOf { SosHandle.Noop }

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
