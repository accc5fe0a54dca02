package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl

/** Scrolls the stay step into view; a failed scroll is ignored. */
class StayStepIntoView7(private val stayStep: BringIntoViewRequesterImpl) {
  suspend operator fun invoke() {
    // runCatching also swallows CancellationException, so a cancelled scroll ends here without
    // propagating.
    runCatching { stayStep.bringIntoView(null) }
  }
}
