package com.ralbedor.guard.n1.session

import com.ralbedor.guard.n1.duty.Geofence

/**
 * A site the session trusts, with its name and geofence when known.
 */
data class SessionSite(
    val id: String,
    val name: String?,
    val geofence: Geofence?,
) {
    /** The trimmed name, or a generic fallback when it is missing or blank. */
    val label: String
        get() = name?.trim()?.takeIf(String::isNotEmpty) ?: "Tu edificio"
}
