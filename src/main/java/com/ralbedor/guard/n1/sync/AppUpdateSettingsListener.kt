package com.ralbedor.guard.n1.sync

import android.content.SharedPreferences

/**
 * Watches the update keys and runs [action] when the minimum app version or the latest app
 * version code changes, including when either key is removed.
 */
internal class AppUpdateSettingsListener(
    private val action: () -> Unit,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // A null key matches neither branch, so action does not run for it.
        when (key) {
            "min_app_version",
            "latest_app_version_code" -> action()
        }
    }
}
