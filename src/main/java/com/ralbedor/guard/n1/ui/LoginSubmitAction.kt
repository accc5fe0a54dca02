package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * Submit handler for the login form: clears focus and hands the trimmed
 * email and the password to [onSubmit].
 */
internal class LoginSubmitAction(
    private val canSubmit: Boolean,
    private val focusManager: FocusManager,
    private val onSubmit: (email: String, password: String) -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The keyboard Done action reaches this without the button's enabled check, so this guard
        // is what stops it. Only the email is trimmed; the password is passed as typed.
        if (!canSubmit) return
        focusManager.clearFocus()
        onSubmit(email.value.trim(), password.value)
    }
}
