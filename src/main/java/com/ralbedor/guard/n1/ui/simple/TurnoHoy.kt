package com.ralbedor.guard.n1.ui.simple

/** Today's shift, already formatted for display. */
data class TurnoHoy(
    val day: String,
    val hours: String,
    val left: String,
    val done: Float,
    val over: Boolean,
)
