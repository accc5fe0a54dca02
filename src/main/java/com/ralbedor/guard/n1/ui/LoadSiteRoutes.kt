package com.ralbedor.guard.n1.ui

/**
 * Loads the site's routes from the API.
 */
suspend fun DutyViewModel.loadSiteRoutes(siteId: String) =
    api.listSiteRoutes(siteId)
