/*
 * Runs one guard sign-in. It sends the credentials off the main thread, then sorts the token reply
 * into an accepted session or an error shown through the activity. An accepted reply is written to
 * the credential store's preferences and in-memory flows under one lock. After that, outbox
 * flushing and heartbeat work are queued and push registration is tried. A rejected reply or an
 * API error only sets the activity's login error text.
 */
package com.ralbedor.guard.n1.ui

import com.google.firebase.FirebaseApp
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.session.LoginOutcome
import com.ralbedor.guard.n1.sync.HeartbeatWorker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SignInFlow(private val activity: MainActivity, private val email: String, private val password: String) {
    suspend fun run() {
        // The request uses a blocking call, so it runs on the IO dispatcher; the code below
        // resumes on the caller's context.
        val r = withContext(Dispatchers.IO) {
                SignInRequest(
                    email = email,
                    password = password,
                ).run()
            }

            // Cleared before any branch, so the busy flag drops on success, rejection and error
            // alike.
            activity.loginBusy = false
            when (r) {
                is ApiResult.Ok -> {
                    val t = r.value
                    // A 200 reply is still rejected when the token is blank or the role is not
                    // exactly "guard". Blank is checked first, so a blank token with a wrong role
                    // reports the missing session. An accepted profile gets a trimmed account id
                    // (empty when absent) and always an empty tenant id.
                    val outcome = when {
                        t.accessToken.isBlank() -> LoginOutcome.Rejected(
                            "No se pudo iniciar sesión: el servidor no entregó una sesión válida, intenta de nuevo.",
                        )
                        t.role != "guard" -> LoginOutcome.Rejected(
                            "Esta cuenta no es de guardia: entra con tu cuenta de guardia.",
                        )
                        else -> LoginOutcome.Accepted(
                            t.accessToken,
                            GuardProfile(
                                displayName = t.displayName,
                                siteIds = t.siteIds.toList(),
                                accountId = t.userId?.trim().orEmpty(),
                                tenantId = "",
                            ),
                        )
                    }
                    when (outcome) {
                        is LoginOutcome.Accepted -> {
                            val store = activity.credentials
                            val accessToken = outcome.accessToken
                            val profile = outcome.profile
                            // The issue time comes from the device clock at acceptance, not from
                            // the server reply.
                            val issuedAt = System.currentTimeMillis()
                            // Locking on the store keeps the preference edit and the flow updates
                            // together with respect to any other code that locks the same object.
                            synchronized(store) {
                                val editor = store.prefs.edit()
                                editor.putString("access_token", accessToken)
                                editor.putLong("access_token_issued_at", issuedAt)
                                editor.putString("display_name", profile.displayName)
                                // Site ids are stored as one string joined by U+001F; an empty
                                // list becomes an empty string.
                                editor.putString("site_ids", profile.siteIds.joinToString("\u001f"))
                                editor.putString("account_id", profile.accountId)
                                // Any stored credential card, sign-out notice and expired-on-duty
                                // marker are removed along with writing the new session.
                                editor.remove("credential_card")
                                editor.remove("sign_out_notice")
                                editor.remove("expired_on_duty_account")
                                // apply writes to disk asynchronously; the flows below are updated
                                // without waiting for it.
                                editor.apply()
                                // Clearing the notice and publishing the profile lets observers of
                                // the store see the new session at once.
                                store._signOutNotice.value = null
                                store._profile.value = profile
                            }
                            // Background work is queued only after the token has been put into
                            // preferences.
                            OutboxFlushWorker.enqueue(activity, ApiEndpoints.base)
                            HeartbeatWorker.enqueue(activity)
                            // Push registration is best-effort: skipped when Firebase is not
                            // initialised, and a failure never blocks the sign-in.
                            val pingHost = activity.pingPushHost()
                            if (FirebaseApp.getApps(activity).isNotEmpty()) {
                                try {
                                    pingHost.registerIfPossible()
                                } catch (e: IllegalStateException) {
                                    // Ignored on purpose.
                                }
                            }
                            OutboxFlushWorker.enqueue(activity, ApiEndpoints.base)
                        }
                        is LoginOutcome.Rejected -> {
                            // Rejection text comes straight from the outcome.
                            activity.loginError = outcome.reason
                        }
                    }
                }
                is ApiResult.Err -> {
                    // API errors are turned into a sentence specific to the login operation.
                    activity.loginError = GuardErrorText.sentence(GuardOp.Login, r)
                }
            }
    }
}
