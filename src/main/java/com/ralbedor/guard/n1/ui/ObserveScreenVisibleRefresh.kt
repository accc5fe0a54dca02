package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** While the screen is visible and signed in, refresh rounds + requested
 *  tasks on entry, then again every 15 s.
 *  A change to not visible / signed out cancels the loop. */
internal suspend fun DutyViewModel.observeScreenVisibleRefresh() {
    val vm = this
    // combine emits only after both flows have emitted, and distinctUntilChanged stops a repeated
    // signedIn value from restarting the refresh loop.
    vm.screenVisible
        .combine(vm._state.map { it.signedIn }) { visible, signedIn -> visible && signedIn }
        .distinctUntilChanged()
        .collectLatest { active ->
            if (!active) return@collectLatest // stopped cleanly on background
            vm.refreshMyRounds(); vm.refreshTasks()
            // This loop ends only when collectLatest cancels it on the next distinct value;
            // delay is where that cancellation lands.
            while (true) {
                delay(15_000L)
                if (!active) return@collectLatest
                vm.refreshMyRounds(); vm.refreshTasks()
            }
        }
}
