package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl

/** Scrolls the missing step into view; a failed scroll is ignored. */
class MissingStepIntoView6(private val missingStep: BringIntoViewRequesterImpl) {
  suspend operator fun invoke() {
    // runCatching also swallows CancellationException, so a cancelled scroll ends here without
    // propagating.
    runCatching { missingStep.bringIntoView(null) }
  }
}
