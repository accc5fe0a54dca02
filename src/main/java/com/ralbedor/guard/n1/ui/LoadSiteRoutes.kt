package com.ralbedor.guard.n1.ui

/**
 * Loads the site's routes from the API: a thin pass-through, with no caching or retry here.
 */
suspend fun DutyViewModel.loadSiteRoutes(siteId: String) =
    api.listSiteRoutes(siteId)
