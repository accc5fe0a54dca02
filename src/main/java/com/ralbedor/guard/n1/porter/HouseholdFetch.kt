package com.ralbedor.guard.n1.porter

/** Result of fetching the household roster: [Fresh] carries new units with
 *  their etag and edit permission; [NotModified] means nothing changed. */
sealed interface HouseholdFetch {
    /**
     * The etag of Fresh may be null.
     */
    data class Fresh(val units: List<HouseholdUnit>, val etag: String?, val canEdit: Boolean) : HouseholdFetch
    data object NotModified : HouseholdFetch
}
