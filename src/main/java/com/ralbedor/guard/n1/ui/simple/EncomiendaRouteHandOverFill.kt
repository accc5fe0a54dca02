package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState

/**
 * Pre-fill the hand-over form's recipient from the label read — but never
 * clobber a name the guard already typed.
 */
internal fun handOverFill(
    filled: String?,
    name: MutableState<String>,
    autoName: MutableState<String>,
) {
    // A null read changes nothing, and a name that differs from the last auto-fill is kept.
    if (filled != null &&
        (
            name.value
                .isBlank() || name.value == autoName.value
        )
    ) {
        name.value = filled
        // Recording the filled name lets a later read replace it again.
        autoName.value = filled
    }
}
