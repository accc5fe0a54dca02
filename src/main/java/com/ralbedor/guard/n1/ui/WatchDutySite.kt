/*
 * Runs onDutySite for each distinct duty site, cancelling the previous run when the site changes.
 */
package com.ralbedor.guard.n1.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun DutyViewModel.watchDutySite() {
    // Kept across runs so onDutySite can tell leaving a site from having none.
    val prevSite = Ref.ObjectRef<String?>()
    _state.map { it.dutySite }.distinctUntilChanged().collectLatest { siteId ->
        onDutySite(prevSite, siteId)
    }
}
