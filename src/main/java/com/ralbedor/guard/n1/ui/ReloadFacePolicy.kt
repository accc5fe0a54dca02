package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.session.GuardProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-read the signed-in account and apply its face policy while [profile] is still signed in. */
private suspend fun DutyViewModel.reloadFacePolicy(profile: GuardProfile) {
    val auth = withContext(Dispatchers.IO) { api.getAuthMe() }
    // The sign-in can change during the network call, so a late answer is dropped.
    if (stillSignedIn(profile)) {
        applyFacePolicy(profile, auth)
    }
}
