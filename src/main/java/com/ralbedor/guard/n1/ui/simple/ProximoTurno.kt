package com.ralbedor.guard.n1.ui.simple

/** The next turn: its day, its line and an optional cancellation note. */
data class ProximoTurno(
    val id: String,
    val day: String,
    val line: String,
    val cancelled: String?,
)
