package com.ralbedor.guard.n1.ui

/** Labels of the call-to-action buttons. */
enum class Cta(val text: String) {
    ContinueFace("Continuar"),
}
