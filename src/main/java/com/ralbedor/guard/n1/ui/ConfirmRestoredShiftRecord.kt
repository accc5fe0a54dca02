/*
 * Reads the account's enter-duty record, yielding null if reading fails.
 */
package com.ralbedor.guard.n1.ui

internal suspend fun confirmRestoredShiftRecord(model: DutyViewModel): EnterDutyRecord? = runCatching {
    model.enterDutyEvents.read(model.accountId())
}.getOrNull()
