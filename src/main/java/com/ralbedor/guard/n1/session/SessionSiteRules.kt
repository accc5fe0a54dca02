package com.ralbedor.guard.n1.session

import com.ralbedor.guard.n1.api.SiteDto
import com.ralbedor.guard.n1.duty.AssignedShift
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.duty.Geofence

/** Joins the trusted site ids with their names and geofences from the mirror ([AssignedShift])
 *  and the site list ([SiteDto]). */
object SessionSiteRules {
    /** The place name the mirror knows for each site (the last one wins). Blank names and names
     *  equal to the site id are dropped. */
    fun namesOf(shifts: List<AssignedShift>?): Map<String, String> =
        shifts.orEmpty()
            .filter { it.siteName.isNotBlank() && it.siteName != it.siteId }
            .associate { it.siteId to it.siteName }

    /**
     * Builds the session site records for the non-blank, distinct [siteIds]. [names] is only the
     * fallback name; the geofence comes from [knownSites] when the site is found there.
     */
    fun options(
        siteIds: List<String>,
        knownSites: List<SiteDto>?,
        names: Map<String, String>,
    ): List<SessionSite> {
        // Order follows siteIds after blanks and repeats are dropped, e.g. ["a", "", "a", "b"]
        // gives sites a and b.
        return siteIds
            .filter(String::isNotBlank)
            .distinct()
            .map { id ->
                val found = knownSites?.find { it.id == id }
                // A blank name from the site list falls back to the mirror's name.
                val name = found?.name?.takeIf(String::isNotBlank) ?: names[id]
                // A missing, non-finite or out-of-range coordinate or radius leaves no geofence.
                val geofence = found?.let { dto ->
                    val lat = dto.lat ?: return@let null
                    val lng = dto.lng ?: return@let null
                    val radiusM = dto.radiusM ?: return@let null
                    // A zero or negative radius leaves no geofence. So do NaN or infinite values,
                    // and a latitude such as 91.0.
                    if (lat.isFinite() && lng.isFinite() && radiusM.isFinite() && radiusM > 0.0 &&
                        lat in -90.0..90.0 && lng in -180.0..180.0
                    ) {
                        Geofence(GeoPoint(lat, lng), radiusM)
                    } else {
                        null
                    }
                }
                SessionSite(id, name, geofence)
            }
    }

    /**
     * The single trusted site when there is exactly one; otherwise the one with [selectedSiteId].
     */
    fun resolve(
        siteIds: List<String>,
        knownSites: List<SiteDto>?,
        selectedSiteId: String?,
        names: Map<String, String>,
    ): SessionSite? {
        val sites = options(siteIds, knownSites, names)
        // With one site the selection is ignored, even if it names another. With none or several
        // sites, a null or unmatched selection gives null.
        return sites.singleOrNull() ?: sites.firstOrNull { it.id == selectedSiteId }
    }
}
