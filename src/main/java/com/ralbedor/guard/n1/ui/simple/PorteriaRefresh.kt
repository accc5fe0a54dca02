/*
 * Suspend lambda that calls actions.refresh once each time it is launched, ignoring the coroutine
 * scope it receives.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.PorteriaActions
import kotlinx.coroutines.CoroutineScope

/** Runs a full refresh when launched. */
internal class PorteriaRefresh(
    private val actions: PorteriaActions,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        actions.refresh()
    }
}
