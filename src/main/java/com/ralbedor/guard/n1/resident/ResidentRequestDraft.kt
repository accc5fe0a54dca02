/*
 * Immutable value pairing a unit id with a resident's display name and email.
 */
package com.ralbedor.guard.n1.resident

data class ResidentRequestDraft(
    val unitId: String,
    val displayName: String,
    val email: String,
)
