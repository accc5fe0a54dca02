/*
 * Signs out by first awaiting the logout call on the IO dispatcher, then wiping stored credentials
 * and choosing which notice to show. The prefs edit and the in-memory notice and profile updates
 * run under one lock on the credentials object.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.session.SignOutNotice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signOutFlow(model: DutyViewModel, openShift: Boolean) {
    val closed = withContext(Dispatchers.IO) { logoutRequest(model) }
    synchronized(model.credentials) {
      // The edit's clear() takes effect before its puts, so a notice written here survives the
      // wipe.
      model.credentials.prefs.edit()
        .clear()
        // The notice is kept in the persisted prefs so that it
        // survives process death.
        .apply {
          when {
            // An open shift outranks the logout result, so this notice wins even when logout
            // succeeded.
            openShift -> putString("sign_out_notice", SignOutNotice.SignedOutOnDuty.name)
            closed is ApiResult.Ok -> Unit
            else -> putString("sign_out_notice", SignOutNotice.LogoutNotConfirmed.name)
          }
        }
        .apply()
      model.credentials._signOutNotice.value =
        when {
          openShift -> SignOutNotice.SignedOutOnDuty
          // A confirmed logout leaves no notice, while any Err yields LogoutNotConfirmed.
          closed is ApiResult.Ok -> null
          else -> SignOutNotice.LogoutNotConfirmed
        }
      model.credentials._profile.value = null
    }
}
