package com.ralbedor.guard.n1.session

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The guard's signed-in identity and bearer, kept in encrypted preferences, plus the notice
 * shown after the session ends. */
class GuardCredentialStore(internal val prefs: EncryptedSharedPreferences) {

    /**
     * Read once at construction. Within this class only expire changes it afterwards.
     */
    internal val _profile = MutableStateFlow(loadProfile())
    val profile: StateFlow<GuardProfile?> = _profile.asStateFlow()

    /**
     * A stored name that matches no SignOutNotice entry yields no notice.
     */
    internal val _signOutNotice = MutableStateFlow(
        prefs.getString(KEY_SIGN_OUT_NOTICE, null)?.let { stored ->
            SignOutNotice.entries.firstOrNull { it.name == stored }
        }
    )
    /** The "you were signed out" notice carried from an expiry to the login screen. */
    val signOutNotice: StateFlow<SignOutNotice?> = _signOutNotice.asStateFlow()

    /** The bearer to attach to authed calls; blank when signed out. */
    fun accessToken(): String = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()

    /** The current profile's account id, or else the one staged by an expiry while on duty;
     * null when neither is set. */
    fun dutyAccountId(): String? = _profile.value?.accountId?.takeIf(String::isNotBlank)
        ?: prefs.getString(KEY_EXPIRED_ON_DUTY_ACCOUNT, null)?.takeIf(String::isNotBlank)

    /** Drops the bearer and identity and records why. A "signed out on duty" notice is kept;
     * otherwise the notice is "expired on duty" when [onDuty] or already so, else "expired".
     * Only an expired-on-duty ending stages the duty account (the known one, else [dutyAccount]). */
    @Synchronized
    fun expire(dutyAccount: String?, onDuty: Boolean) {
        // SignedOutOnDuty is never overwritten, and an earlier expired-on-duty notice stays on a
        // later expiry made off duty.
        val notice = when {
            _signOutNotice.value == SignOutNotice.SignedOutOnDuty -> SignOutNotice.SignedOutOnDuty
            onDuty || _signOutNotice.value == SignOutNotice.SessionExpiredOnDuty ->
                SignOutNotice.SessionExpiredOnDuty
            else -> SignOutNotice.SessionExpired
        }
        // Read before _profile is nulled below, because dutyAccountId prefers the live profile's
        // account id.
        var carried = dutyAccountId() ?: dutyAccount?.takeIf(String::isNotBlank)
        if (notice != SignOutNotice.SessionExpiredOnDuty) {
            // Only an expired-on-duty ending stages an account.
            carried = null
        }
        // The editor applies clear() before the puts, so the notice and the staged account survive
        // the wipe. The final apply() writes asynchronously.
        prefs.edit()
            .clear()
            .putString(KEY_SIGN_OUT_NOTICE, notice.name)
            .apply {
                // This block is Kotlin's scope function, not the editor's apply().
                if (carried != null) putString(KEY_EXPIRED_ON_DUTY_ACCOUNT, carried)
            }
            .apply()
        // The flows change only after the edit is queued, so observers see the new notice and no
        // profile together.
        _signOutNotice.value = notice
        _profile.value = null
    }

    private fun loadProfile(): GuardProfile? {
        // A profile needs both a bearer and a display name. Lacking either means signed out.
        if (accessToken().isBlank()) return null
        val displayName = prefs.getString(KEY_DISPLAY_NAME, null) ?: return null
        val siteIds = prefs.getString(KEY_SITE_IDS, "").orEmpty()
            .split(SITE_ID_SEPARATOR).filter { it.isNotEmpty() }
        val accountId = prefs.getString(KEY_ACCOUNT_ID, "").orEmpty()
        // tenantId is not stored here, so a loaded profile always has it empty.
        return GuardProfile(displayName, siteIds, accountId, tenantId = "")
    }

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_SITE_IDS = "site_ids"
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_EXPIRED_ON_DUTY_ACCOUNT = "expired_on_duty_account"
        private const val KEY_SIGN_OUT_NOTICE = "sign_out_notice"

        // Unit separator between the stored site ids.
        private const val SITE_ID_SEPARATOR = "\u001F"

        /** Process-wide shared instance. */
        @Volatile var instance: GuardCredentialStore? = null

        /** Opens the "guard_session" encrypted preferences: names encrypted deterministically
         *  (AES256-SIV), values with AES256-GCM, both keysets wrapped by a keystore master key. */
        fun open(context: Context): GuardCredentialStore {
            val applicationContext = context.applicationContext
            val masterKey = MasterKey.Builder(applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val prefs = EncryptedSharedPreferences.create(
                applicationContext,
                "guard_session",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            return GuardCredentialStore(prefs as EncryptedSharedPreferences)
        }

        /** The shared store, opened at most once. */
        fun get(context: Context): GuardCredentialStore {
            // The unlocked read is the fast path; the value is checked again under the lock.
            instance?.let { return it }
            synchronized(this) {
                return instance ?: open(context.applicationContext).also { instance = it }
            }
        }
    }
}
