package com.ralbedor.guard.n1.ui.simple

import androidx.compose.ui.focus.FocusRequester

// Moves focus to the name field; a failed request is ignored.
private fun focusNameField(nameFocus: FocusRequester) {
    // Catches every Throwable, so no failure from requestFocus reaches the caller.
    try {
        nameFocus.requestFocus()
    } catch (_: Throwable) {
    }
}
