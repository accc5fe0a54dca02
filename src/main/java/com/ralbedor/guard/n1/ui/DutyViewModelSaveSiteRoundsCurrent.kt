/*
 * Fetches the site's current post order from the API and returns it untyped.
 */
package com.ralbedor.guard.n1.ui

private class DutyViewModelSaveSiteRoundsCurrent(
    private val model: DutyViewModel,
    private val siteId: String,
) {
    suspend fun run(): Any? {
        return model.api.getCurrentPostOrder(siteId)
    }
}
