/*
 * Screen state holding the request rows, pending and sent counts and an optional form error; every
 * field defaults to empty, zero or null.
 */
package com.ralbedor.guard.n1.resident

data class ResidentRequestUiState(
    val rows: List<ResidentRequestRow> = emptyList(),
    val pendingCount: Int = 0,
    val formError: String? = null,
    val sent: Int = 0,
)
