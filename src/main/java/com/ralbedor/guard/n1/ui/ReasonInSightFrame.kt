package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope

/** Waits for the next frame, then scrolls the reason into view; a failed scroll is ignored. */
class ReasonInSightFrame(
  private val reasonInSight: BringIntoViewRequesterImpl,
) {
  suspend fun CoroutineScope.run() {
    // Suspends until the next frame, so the scroll runs after that frame rather than before it.
    withFrameNanos { }
    runCatching { reasonInSight.bringIntoView(null) }
  }
}
