/*
 * Sends a new body for one local message to the repository's edit with the view model's api and
 * returns its result.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ChangeResult
import com.ralbedor.guard.n1.threads.ThreadRef

internal suspend fun ThreadsViewModel.editAction(acct: String, ref: ThreadRef, localId: String, body: String): ChangeResult =
    repo.edit(api, acct, ref, localId, body)
