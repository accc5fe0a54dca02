package com.ralbedor.guard.n1.porter

/** Result of fetching the household roster: [Fresh] carries new units with
 *  their etag and edit permission; [NotModified] means nothing changed. */
sealed interface HouseholdFetch {
    /**
     * Fresh holds a mutable ArrayList of units, and its etag may be null.
     */
    data class Fresh(val units: ArrayList<HouseholdUnit>, val etag: String?, val canEdit: Boolean) : HouseholdFetch
    data object NotModified : HouseholdFetch
}
