package com.ralbedor.guard.n1.ui

/** Fetches the signed-in account from the auth API. */
internal suspend fun DutyViewModel.loadAuthMe() = api.getAuthMe()
