package com.ralbedor.guard.n1.ui

/** Forgets the round followed for [account]. */
suspend fun DutyViewModel.forgetFollowedRound(account: String) {
    forgetRound(account)
}
