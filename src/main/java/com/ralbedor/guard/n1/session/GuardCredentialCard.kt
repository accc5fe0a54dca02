package com.ralbedor.guard.n1.session

/** The cached credential plus when it was fetched and whether the cached read is out of date. */
data class GuardCredentialCard(
    val credential: GuardCredential,
    /** Epoch ms of when the credential was fetched. */
    val fetchedAtMillis: Long,
    /** Whether the cached read is out of date; the clock-in gate does not read it. */
    val stale: Boolean,
)
