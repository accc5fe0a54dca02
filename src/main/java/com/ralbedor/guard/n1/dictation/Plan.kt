package com.ralbedor.guard.n1.dictation

/**
 * What a hold will try: the [routes] in order, and the [download] — the tag of a
 * language pack to download, or null when no download waits.
 */
data class Plan(
    val download: String?,
    val routes: ArrayList<Route>,
) {
    // Hashed and printed with routes first.
    override fun hashCode(): Int = routes.hashCode() * 31 + (download?.hashCode() ?: 0)

    /**
     * Equal plans hash alike: hashCode reads the same two fields that equals compares.
     */
    override fun toString(): String = "Plan(routes=$routes, download=$download)"
}
