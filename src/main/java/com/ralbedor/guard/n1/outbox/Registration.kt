/*
 * Holds a media id, optional upload URL, its epoch-ms expiry, and stored flag.
 */
package com.ralbedor.guard.n1.outbox

data class Registration(
    val mediaId: String,
    val uploadUrl: String?,
    val uploadUrlExpiresAtEpochMs: Long,
    val alreadyStored: Boolean,
)
