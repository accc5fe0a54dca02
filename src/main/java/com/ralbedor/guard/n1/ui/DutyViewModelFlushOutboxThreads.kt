package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository

/** Subimos los mensajes de hilos encolados; el fallo queda en el Result. */
class DutyViewModelFlushOutboxThreads(
    private val viewModel: DutyViewModel,
    private val accountId: String) {
  /**
   * runCatching also catches CancellationException, so cancellation comes back as a failed Result
   * too.
   */
  suspend operator fun invoke(): Result<CheckpointOutboxRepository.FlushResult> =
      runCatching { viewModel.threads.flush(viewModel.api, accountId) }
}
