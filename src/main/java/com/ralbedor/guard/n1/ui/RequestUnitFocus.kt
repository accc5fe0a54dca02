package com.ralbedor.guard.n1.ui

import androidx.compose.ui.focus.FocusRequester

/** Pide foco para el selector de unidad; ignora el fallo si el requester aún no está adjunto. */
internal fun requestUnitFocus(unitFocus: FocusRequester) {
    // Any Throwable is swallowed, so callers need no guard of their own.
    try { unitFocus.requestFocus() } catch (_: Throwable) { /* focus aún no attacheado */ }
}
