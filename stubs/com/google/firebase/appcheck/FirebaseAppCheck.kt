// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck, which no registry here
// serves): only the members the app calls. It holds no token: every token request fails, so the
// app sends no X-Firebase-AppCheck header.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

abstract class AppCheckToken {
    abstract val token: String
}

fun interface AppCheckListener {
    fun onAppCheckTokenChanged(token: AppCheckToken)
}

interface AppCheckProviderFactory

/** With no token ever made, the factory, the refresh flag and the listeners have nothing to act on. */
class FirebaseAppCheck private constructor() {
    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {}

    fun setTokenAutoRefreshEnabled(enabled: Boolean) {}

    fun addAppCheckListener(listener: AppCheckListener) {}

    fun getAppCheckToken(forceRefresh: Boolean): Task<AppCheckToken> =
        Tasks.forException(FirebaseException("No App Check token: this build has no attestation provider"))

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
