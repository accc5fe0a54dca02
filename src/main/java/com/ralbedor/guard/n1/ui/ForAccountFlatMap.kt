package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.session.GuardProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the signed-in account's [observe] flow; when signed out, emits the [signedOut] flow. */
suspend fun <T> FlowCollector<T>.emitForAccount(
    profile: GuardProfile?,
    signedOut: Flow<T>,
    observe: (accountId: String) -> Flow<T>,
) {
    // A null profile means signed out. emitAll keeps collecting the chosen flow until it
    // completes.
    emitAll(profile?.let { observe(it.accountId) } ?: signedOut)
}

/**
 * Emits the account×site flow when signed in with a non-blank site, else the single
 * [signedOut] value.
 */
suspend fun <T> FlowCollector<T>.emitForAccountAndSite(
    profile: GuardProfile?,
    siteId: String?,
    signedOut: T,
    observe: (accountId: String, siteId: String) -> Flow<T>,
) {
    // A blank site id counts as missing, so observe never receives an empty or whitespace site.
    emitAll(
        if (profile != null && siteId != null && siteId.isNotBlank())
            observe(profile.accountId, siteId)
        else flowOf(signedOut),
    )
}
