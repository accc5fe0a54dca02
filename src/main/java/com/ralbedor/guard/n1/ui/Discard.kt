/*
 * Asks the repository to discard the local item with this id for the account.
 */
package com.ralbedor.guard.n1.ui

internal suspend fun ThreadsViewModel.discard(acct: String, localId: String) {
    repo.discard(acct, localId)
}
