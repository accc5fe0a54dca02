/*
 * At process start, this application class sets up Firebase App Check with Play Integrity, wraps
 * the default uncaught-exception handler in a crash counter, adds new ANR exits to a
 * SharedPreferences tally, and copies the signed-in account id into Crashlytics. The ANR tally and
 * the user-id sync each run in their own IO coroutine scope that is never cancelled, so onCreate
 * returns without waiting for them. The ANR update reads and writes its counters while holding the
 * PhoneCounters monitor.
 */
package com.ralbedor.guard.n1

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.sync.PhoneCounters
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class GuardApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // Install the Play Integrity App Check provider and request a token at
        // process start. Failures are swallowed.
        if (FirebaseApp.getApps(this).isNotEmpty()) {
            runCatching {
                val firebaseAppCheck = FirebaseAppCheck.getInstance()

                firebaseAppCheck.installAppCheckProviderFactory(
                    PlayIntegrityAppCheckProviderFactory.getInstance()
                )

                firebaseAppCheck.apply {
                    setTokenAutoRefreshEnabled(true)
                    addAppCheckListener {
                        Log.i("PRJ_SC", "App Check token updated")
                    }
                }.getAppCheckToken(false).addOnSuccessListener {
                    Log.i("PRJ_SC", "App Check token fetched on startup")
                }
            }
        }

        // Route uncaught exceptions through PhoneCounters' crash counter; an
        // already installed counter only gets the new application context.
        val appReference = WeakReference(applicationContext)
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Updating the existing counter's reference avoids nesting a CrashCounter around another
        // one.
        if (previousHandler is PhoneCounters.CrashCounter) {
            previousHandler.app = appReference
        } else {
            Thread.setDefaultUncaughtExceptionHandler(
                PhoneCounters.CrashCounter(appReference, previousHandler)
            )
        }

        // Count ANRs from ActivityManager's historical exit reasons (API 30+).
        // A watermark in SharedPreferences keeps the count idempotent across
        // process restarts.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val context: Context = this@GuardApp
            if (Build.VERSION.SDK_INT >= 30) {
                val exitInfos = runCatching {
                    // A null package, pid 0 and max 0 ask for every stored exit record of this
                    // app.
                    context.getSystemService(ActivityManager::class.java)
                        ?.getHistoricalProcessExitReasons(null, 0, 0)
                }.getOrNull()
                if (exitInfos != null) {
                    // The watermark moves to the newest exit of any reason, so later runs also
                    // skip old non-ANR records.
                    val newestTimestamp = exitInfos.maxOfOrNull { it.timestamp }
                    if (newestTimestamp != null) {
                        val prefs = context.getSharedPreferences("phone_counters", Context.MODE_PRIVATE)
                        synchronized(PhoneCounters) {
                            val seenUpTo = prefs.getLong("app_anrs_seen_up_to", 0L)
                            // Example: watermark 100, ANRs at 90 and 150, a crash at 200 gives one
                            // new ANR and a watermark of 200.
                            val newAnrs = exitInfos.count {
                                it.reason == ApplicationExitInfo.REASON_ANR && it.timestamp > seenUpTo
                            }
                            prefs.edit()
                                .putLong("app_anrs", prefs.getLong("app_anrs", 0L) + newAnrs)
                                .putLong("app_anrs_seen_up_to", maxOf(seenUpTo, newestTimestamp))
                                .apply()
                        }
                    }
                }
            }
        }

        // Keep the Crashlytics user id in sync with the signed-in profile on
        // every emission (empty when signed out). No-op if Firebase isn't
        // initialized.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // If the store can't be obtained, the coroutine ends and the user id is never set.
            val creds = runCatching { GuardCredentialStore.get(this@GuardApp) }.getOrNull() ?: return@launch
            creds.profile.collect { profile ->
                if (FirebaseApp.getApps(this@GuardApp).isNotEmpty()) {
                    // A null profile sets an empty id, which clears the previous account.
                    FirebaseCrashlytics.getInstance().setUserId(profile?.accountId ?: "")
                }
            }
        }
    }
}
