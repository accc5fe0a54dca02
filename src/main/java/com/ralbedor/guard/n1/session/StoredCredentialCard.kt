package com.ralbedor.guard.n1.session

import kotlinx.serialization.Serializable

/** Stored credential with the time in milliseconds at which it was fetched and a staleness flag. */
@Serializable
internal data class StoredCredentialCard(
    val credential: StoredCredential,
    val fetchedAtMillis: Long,
    val stale: Boolean,
)
