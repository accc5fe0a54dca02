/*
 * Forwards one local message from one thread to another through the repository, stamped with the
 * current time.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ChangeResult
import com.ralbedor.guard.n1.threads.ThreadRef

internal suspend fun ThreadsViewModel.forwardAction(
    acct: String,
    from: ThreadRef,
    localId: String,
    to: ThreadRef,
    duty: ThreadDuty?,
): ChangeResult =
    repo.forward(api, acct, from, localId, to, duty?.dutySessionId, System.currentTimeMillis())
