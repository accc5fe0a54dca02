package com.ralbedor.guard.n1.porter

/** One registry row: a blocked identifier and why. */
data class BlockedEntry(
    val id: String,
    val kind: BlockedKind,
    /** The normalized value — a RUT, a document or a plate. */
    val value: String,
    /** The person's name, if known. */
    val name: String?,
    val reason: String,
    val expiresAt: String?,
)
