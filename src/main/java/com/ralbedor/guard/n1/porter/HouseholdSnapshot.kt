package com.ralbedor.guard.n1.porter

/**
 * Units from one fetch, with its ETag, time and canEdit flag.
 */
data class HouseholdSnapshot(
    val units: List<HouseholdUnit>,
    /** ETag of the whole snapshot. */
    val etag: String?,
    /** When the snapshot was fetched. */
    val fetchedAt: String?,
    val canEdit: Boolean,
)
