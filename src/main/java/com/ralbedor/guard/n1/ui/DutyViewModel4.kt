package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.location.DutyLocationFeed

private class DutyViewModel4(val viewModel: DutyViewModel) {
    /**
     * Deliveries are handled one at a time, so a slow handler delays later ones.
     */
    suspend operator fun invoke() {
          // A shared flow never completes, so this collects for the lifetime of the scope.
          DutyLocationFeed.deliveries.collect { viewModel.handleLocationEvent(it) }

    }
}
