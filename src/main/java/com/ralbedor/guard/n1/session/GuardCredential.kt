package com.ralbedor.guard.n1.session

/** A guard's security-agent credential. `expiresOn` (ISO `YYYY-MM-DD`) decides whether it is still
 * valid; [issuedOn] never gates clock-in. */
data class GuardCredential(
    val id: String,
    val type: String,
    val number: String,
    val issuer: String,
    val issuedOn: String,
    val expiresOn: String,
    val revoked: Boolean,
)
