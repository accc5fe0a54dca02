package com.ralbedor.guard.n1.session

/** Who the guard is and which sites the session trusts. */
data class GuardProfile(
    val displayName: String,
    val siteIds: List<String>,
    val accountId: String,
    val tenantId: String,
)
