/*
 * Renders the sign-in form and hands the entered credentials to a caller-supplied callback.
 * `LoginScreen` owns the form state in `MutableState` holders and derives `canSubmit` from it. On
 * each composition it builds a fresh `LoginSubmitAction` and a fresh `LoginScreenContent` around
 * those holders and invokes the content. The content writes typed text and dialog flags back into
 * the shared holders, which recomposes `LoginScreen` and recomputes `canSubmit`. Busy state, error
 * text and sign-out title come only from the caller and are never changed here.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R

/**
 * The sign-in screen: e-mail and password, the error of the last attempt (or the notice of a
 * sign-out, titled [signOutTitle]) and the submit button. [onSubmit] gets the trimmed e-mail and
 * the password as typed.
 */
@Composable
internal fun LoginScreen(
    busy: Boolean,
    errorMessage: String?,
    signOutTitle: String?,
    onSubmit: (email: String, password: String) -> Unit,
) {
    val email = rememberSaveable { mutableStateOf("") }
    // The password is not saveable, so it does not outlive the screen in saved state.
    val password = remember { mutableStateOf("") }
    // Saveable, so the show/hide choice for the password survives configuration changes.
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    // Kept here and passed down, so the privacy dialog stays open across configuration changes.
    val privacyOpen = rememberSaveable { mutableStateOf(false) }
    // Reading the state values here subscribes `LoginScreen` to them, so every keystroke
    // recomputes this flag. The e-mail must contain a non-whitespace character; the password only
    // needs to be non-empty. For example, an e-mail of "  " blocks submit, while a password of " "
    // allows it.
    val canSubmit = !busy && email.value.isNotBlank() && password.value.isNotEmpty()
    // Rebuilt on every recomposition, so the action always carries the current `canSubmit` and
    // focus manager rather than a stale snapshot.
    val submit = LoginSubmitAction(canSubmit, LocalFocusManager.current, onSubmit, email, password)
    GuardTheme {
        // The trailing `()` calls the content's `invoke` operator. A new content object is created
        // each recomposition with the current `busy`, error and flag values.
        LoginScreenContent(privacyOpen, busy, email, submit, errorMessage, signOutTitle, canSubmit, password, passwordVisible)()
    }
}

/** The privacy notice: what the app reads from the phone and when. */
@Composable
internal fun PrivacyNoticeDialog(onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing "Cerrar" both call `onDismiss`, so the caller's flag
    // is the only thing that hides it.
    GuardAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Aviso de privacidad") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
                // One row per disclosure entry, shown in list order and spaced by `GuardSpace.md`.
                PermissionDisclosure.ITEMS.forEach { PermissionRow(it) }
            }
        },
    )
}

/** The help link under the form: how to get in, in a dialog. */
@Composable
internal fun HelpLink() {
    // Saveable, so an open help dialog reappears after rotation.
    val open = rememberSaveable { mutableStateOf(false) }
    QuietButton("Ayuda", { open.value = true })
    // The dialog closes by resetting the same flag the button sets.
    if (open.value) HelpDialog { open.value = false }
}

/** Where a guard who cannot get in turns. */
@Composable
internal fun HelpDialog(onDismiss: () -> Unit) {
    GuardAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Ayuda") },
        text = { Text("Entra con el correo y la contraseña de tu cuenta de guardia. Si no puedes entrar, avisa a tu supervisor.") },
    )
}

/**
 * Content of the login screen: optional privacy notice dialog, brand row,
 * credential fields with error banner and progress, and the footer links.
 */
internal class LoginScreenContent(
    private val privacyOpen: MutableState<Boolean>,
    private val busy: Boolean,
    private val email: MutableState<String>,
    private val submit: () -> Unit,
    private val errorMessage: String?,
    private val signOutTitle: String?,
    private val canSubmit: Boolean,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
) {
    /**
     * Composable entry point that `LoginScreen` calls right after constructing the object; every
     * value it shows was captured at that construction.
     */
    @Composable
    internal operator fun invoke() {
        if (privacyOpen.value) {
            // Drawn as a separate dialog window, so placing it before the `Surface` does not put
            // it behind the form. Dismissing it clears the shared flag that the footer button
            // sets.
            PrivacyNoticeDialog { privacyOpen.value = false }
        }
        val colorScheme = MaterialTheme.colorScheme
        // The same container colour is used for the focused, unfocused and disabled states, so the
        // field background does not change when `busy` disables the inputs.
        val containerColor = colorScheme.surfaceContainerLow
        val fieldColors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = containerColor,
            unfocusedContainerColor = containerColor,
            disabledContainerColor = containerColor,
        )
        Surface(modifier = Modifier.fillMaxSize(), color = colorScheme.background) {
            // `imePadding` shrinks the box while the keyboard is shown, so `maxHeight` below is
            // the space left above the keyboard.
            BoxWithConstraints(modifier = Modifier.fillMaxSize().imePadding()) {
                ContentBody(colorScheme, fieldColors)
            }
        }
    }

    @Composable
    private fun BoxWithConstraintsScope.ContentBody(colorScheme: ColorScheme, fieldColors: TextFieldColors) {
        // `heightIn(min = maxHeight)` comes after `verticalScroll`, so the column is at least as
        // tall as the viewport and `SpaceBetween` pushes the footer to the bottom. Taller content
        // scrolls instead. The keyboard inset is already consumed by `imePadding`, so
        // `safeDrawing` pads here only for the remaining system areas.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = GuardSpace.lg, vertical = GuardSpace.xl),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Occupies the top slot of `SpaceBetween`, which places the form card midway between
            // this spacer and the footer row.
            Spacer(modifier = Modifier.height(GuardSpace.xs))
            // Form card, limited in width on large screens
            Column(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(GuardSpace.xl),
                horizontalAlignment = Alignment.Start,
            ) {
                // Brand row: the logo on the left and a pill-shaped label on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_brand_horizontal_color),
                        contentDescription = "ACMESEC",
                        modifier = Modifier.height(GuardSize.iconLarge),
                    )
                    Text(
                        text = "Guardia",
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(colorScheme.surfaceVariant)
                            .padding(horizontal = GuardSpace.md, vertical = GuardSpace.xs),
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Marked as a heading for accessibility services.
                Text(
                    text = "Inicia sesión",
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.headlineMedium,
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The e-mail field is stored untrimmed; whitespace is removed only on submit.
                    // `ImeAction.Next` moves focus on to the password field.
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = GuardSize.touch + GuardSpace.sm),
                        enabled = !busy,
                        label = { Text("Correo") },
                        leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                        shape = MaterialTheme.shapes.small,
                        colors = fieldColors,
                    )
                    // Both fields are disabled while `busy`, so the credentials cannot change
                    // during an attempt.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Contraseña") },
                        leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                        trailingIcon = {
                            TextButton(
                                onClick = { passwordVisible.value = !passwordVisible.value },
                                enabled = !busy,
                            ) {
                                // The button label names the action a tap performs, so it reads
                                // "Ocultar" while the password is visible.
                                Text(if (passwordVisible.value) "Ocultar" else "Mostrar")
                            }
                        },
                        visualTransformation = if (passwordVisible.value) {
                            VisualTransformation.None
                        } else {
                            // Masks the characters only on screen; `password.value` still holds
                            // the plain text.
                            PasswordVisualTransformation()
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        singleLine = true,
                        shape = MaterialTheme.shapes.small,
                        colors = fieldColors,
                    )
                    // A null or blank message shows no banner at all, even if `signOutTitle` is
                    // set.
                    if (errorMessage != null && !errorMessage.isBlank()) {
                        // A sign-out title replaces the generic failure banner
                        if (signOutTitle != null) {
                            // A sign-out notice is shown as a warning under the caller's title.
                            // For example, a title plus a message produces a `Warn` banner, while
                            // a null title with the same message produces the `Danger` banner
                            // below.
                            Banner(signOutTitle, errorMessage, Tone.Warn)
                        } else {
                            Banner("No pudimos iniciar sesión", errorMessage, Tone.Danger)
                        }
                    }
                    // The progress bar sits between the banner and the button only while an
                    // attempt is running.
                    if (busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // The button is enabled only when `canSubmit` is true. The submit action
                    // checks `canSubmit` again, which also guards the keyboard "Done" path that
                    // bypasses this button. While `busy`, the label switches to "Entrando…".
                    PrimaryButton(if (busy) "Entrando…" else "Entrar", canSubmit, submit)
                }
            }
            // Footer row, placed at the bottom by the outer `SpaceBetween` arrangement.
            Row(
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HelpLink()
                // Only sets the shared flag; the dialog itself is drawn at the top of `invoke`.
                QuietButton("Aviso de privacidad", { privacyOpen.value = true })
            }
        }
    }
}
