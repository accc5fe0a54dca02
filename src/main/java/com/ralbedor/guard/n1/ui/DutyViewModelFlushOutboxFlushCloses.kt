package com.ralbedor.guard.n1.ui

/** Subimos los cierres encolados en la outbox de checkpoints. */
class DutyViewModelFlushOutboxFlushCloses(
    private val viewModel: DutyViewModel,
    private val accountId: String) {
  /**
   * Not wrapped, so any exception from flushCloses reaches the caller.
   */
  suspend operator fun invoke() =
      viewModel.outbox.flushCloses(viewModel.api, accountId)
}
