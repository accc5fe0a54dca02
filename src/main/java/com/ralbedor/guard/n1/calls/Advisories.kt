package com.ralbedor.guard.n1.calls

/** Notices the call service leaves for the screens. */
object Advisories {
    const val CALL_TAKEN_OVER = "La llamada siguió en otra sesión"
}
