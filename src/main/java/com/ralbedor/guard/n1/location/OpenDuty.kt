/*
 * Holds one saved duty's account, session, site, API base and restartUntilEpochMs value.
 */
package com.ralbedor.guard.n1.location

import android.content.Context

data class OpenDuty(
    val accountId: String,
    val sessionId: String,
    val siteId: String,
    val apiBase: String,
    val restartUntilEpochMs: Long,
) {
    companion object {
        /** The duty this phone holds open for the server at [apiBase]; null when it holds none. */
        fun lookup(context: Context, apiBase: String): OpenDuty? =
            LocationDuty.saved(context)?.takeIf { it.apiBase == apiBase }
    }
}
