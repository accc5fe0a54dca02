/*
 * Holds a process-wide running flag and reads or wipes the persisted duty record in shared
 * preferences. saved builds an OpenDuty only when all five keys are present, and clear resets the
 * flag and removes those same keys.
 */
package com.ralbedor.guard.n1.location

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

object LocationDuty {
    private const val PREFS = "duty_location"
    val running = AtomicBoolean(false)

    /**
     * The removals go through commit, so they are written synchronously before clear returns.
     */
    fun clear(context: Context) {
        running.set(false)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().also { editor ->
            editor.remove("account_id")
            editor.remove("local_session_id")
            editor.remove("site_id")
            editor.remove("api_base")
            editor.remove("restart_until")
        }.commit()
    }

    fun saved(context: Context): OpenDuty? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val accountId = prefs.getString("account_id", null)?.takeIf { it.isNotBlank() } ?: return null
        val sessionId = prefs.getString("local_session_id", null)?.takeIf { it.isNotBlank() } ?: return null
        val siteId = prefs.getString("site_id", null)?.takeIf { it.isNotBlank() } ?: return null
        val apiBase = prefs.getString("api_base", null)?.takeIf { it.isNotBlank() } ?: return null
        // restart_until is read as a Long with a 0 default, so its presence is checked separately.
        // A missing key means there is no saved duty, not a zero deadline.
        if (!prefs.contains("restart_until")) return null
        return OpenDuty(accountId, sessionId, siteId, apiBase, prefs.getLong("restart_until", 0L))
    }
}
