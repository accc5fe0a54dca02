/*
 * Passes a delete-for-everyone request to the repository with the view model's api and returns its
 * ChangeResult unchanged.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ChangeResult
import com.ralbedor.guard.n1.threads.ThreadRef

internal suspend fun ThreadsViewModel.deleteForEveryoneAction(acct: String, ref: ThreadRef, localId: String): ChangeResult =
    repo.deleteForEveryone(api, acct, ref, localId)
