package com.ralbedor.guard.n1.ui

/** Subimos los acuses de consignas encolados. */
class DutyViewModelFlushOutboxFlushAck(
    private val viewModel: DutyViewModel,
    private val accountId: String) {
  /**
   * Not wrapped in runCatching, so flush exceptions reach the caller.
   */
  suspend operator fun invoke() =
      viewModel.postOrderAckOutbox.flush(viewModel.api, accountId)
}
