package com.ralbedor.guard.n1.ui

/** Subimos el detalle de SOS encolado. */
class DutyViewModelFlushOutboxFlushDetails(
    private val viewModel: DutyViewModel,
    private val accountId: String) {
  /**
   * Not wrapped, so any exception from the sosDetails flush reaches the caller.
   */
  suspend operator fun invoke() =
      viewModel.sosDetails.flush(viewModel.api, accountId)
}
