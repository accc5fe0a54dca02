package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.OutboxLogic
import com.ralbedor.guard.n1.outbox.SosDetailsOutboxRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Saves the SOS details off the main thread and writes the outcome into the
 * SOS step. Once the details are saved, they are flushed and the outbox
 * worker is scheduled.
 */
internal suspend fun DutyViewModel.runSosDetailsSend(
    account: String,
    last: SentSos,
    details: String,
) {
    // Saving runs on the IO dispatcher, so the main thread never waits on it.
    val saved = withContext(Dispatchers.IO) { sosDetailsSaveWork(this@runSosDetailsSend, account, last, details) }
    // The account changed while saving: leave the new account's state alone.
    if (accountId() != account) return
    val entity = saved.getOrNull()
    // Stored details are sent first, so the step below reads the send's answer.
    if (entity != null) withContext(Dispatchers.IO) { sosDetailsFlushWork(this@runSosDetailsSend, account) }
    _state.update { state ->
        val step = when {
            // A save that threw reads as not saved; a save that returned no row reads as not sent.
            saved.isFailure -> SosDetails.Failed("Detalles no guardados")
            entity == null -> SosDetails.Failed("Detalles no enviados")
            else -> when (SosDetailsOutboxRepository.answers[entity.id]) {
                // An answer already recorded for this row decides the step; with no answer yet,
                // the details stay queued under the row id.
                true -> SosDetails.Sent(details)
                false -> SosDetails.Failed("Detalles rechazados")
                null -> SosDetails.Queued(details, entity.id)
            }
        }
        state.copy(sos = state.sos.copy(details = step))
    }
    // Nothing was stored, so there is nothing to schedule.
    if (entity == null) return
    OutboxLogic.enqueue(getApplication(), apiBase)
}
