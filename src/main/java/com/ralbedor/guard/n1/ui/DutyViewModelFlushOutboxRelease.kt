package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.outbox.OutboxLogic

/** Libera en la outbox el turno abierto de la cuenta, si lo hay. */
class DutyViewModelFlushOutboxRelease(
    private val viewModel: DutyViewModel,
) {
  /**
   * When openShift returns null nothing is released. Otherwise both parts of the pair go to
   * release.
   */
  suspend operator fun invoke() {
    val application = viewModel.getApplication<Application>()
    val opened =
        OutboxLogic.openShift(application, viewModel.accountId())
    if (opened != null) {
      OutboxLogic.release(application, opened.first, opened.second)
    }
  }
}
