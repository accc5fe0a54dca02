/*
 * Runs one view-model action chosen by classId when invoked with no arguments: it either expires
 * credentials, enqueues an outbox flush, or returns a value read from the model, such as the api,
 * the account id, a site id, a server session id or a shift id.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker

class DutyViewModelLambda0(private val model: DutyViewModel, private val classId: Int) : () -> Any? {
  override fun invoke(): Any? {
    when (classId) {
      // The second argument is whether the current session is Active, read from the state at the
      // moment of the call.
      0 -> model.credentials.expire(null, model._state.value.session is DutySession.Active)
      1 -> OutboxFlushWorker.enqueue(model.getApplication(), model.apiBase)
      2 -> return model.ownedDuty()?.siteId
      3 -> return model.api
      4 -> return model.api
      5 -> return model.accountId()
      // Prefers the owned duty's site id and falls back to the selected site's id when there is no
      // owned duty or its site id is null.
      6 -> return model.ownedDuty()?.siteId ?: model._state.value.site?.id
      7 -> return (model.ownedDuty() as? WorkingShift.Open)?.duty?.serverSessionId
      8 -> return (model.ownedDuty() as? WorkingShift.Pending)?.clockIn?.shiftId
      9 -> return model.api
      10 -> OutboxFlushWorker.enqueue(model.getApplication(), model.apiBase)
      11 -> return model.ownedDuty()?.siteId ?: model._state.value.site?.id
      12 -> return model.api
      13 -> OutboxFlushWorker.enqueue(model.getApplication(), model.apiBase)
      14 -> return model.accountId()
      15 -> return model.ownedDuty()?.siteId ?: model._state.value.site?.id
      16 -> return model.ownedDuty()?.siteId ?: model._state.value.site?.id
      17 -> return model.ownedDuty()?.siteId
      18 -> OutboxFlushWorker.enqueue(model.getApplication(), model.apiBase)
      19 -> return model.api
      20 -> return model.accountId()
      21 -> return model.ownedDuty()?.siteId
      22 -> return model.api
      23 -> return model.accountId()
      24 -> return model.ownedDuty()?.siteId ?: model._state.value.site?.id
      else -> {
        return model.api
      }
    }
    // Only cases 0, 1, 10, 13 and 18 reach this line, because they act without returning a value.
    return Unit
  }
}
