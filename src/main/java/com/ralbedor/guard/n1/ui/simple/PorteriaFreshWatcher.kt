package com.ralbedor.guard.n1.ui.simple

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.repeatOnLifecycle
import com.ralbedor.guard.n1.ui.PorteriaActions
import kotlinx.coroutines.CoroutineScope

/** Keep blocked units fresh while at least STARTED: repeatOnLifecycle
 *  cancels the block when the lifecycle drops below STARTED and runs
 *  it again on return. */
internal class PorteriaFreshWatcher(
    private val lifecycle: LifecycleRegistry,
    private val actions: PorteriaActions,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the lifecycle is destroyed. Dropping below STARTED cancels
        // keepBlockedFresh, and each return restarts it from the beginning.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            actions.keepBlockedFresh()
        }
    }
}
