package com.ralbedor.guard.n1.ui

/**
 * A thin pass-through to the API, with no caching or retry here.
 */
suspend fun loadSiteRoutes(model: DutyViewModel, siteId: String) = model.api.listSiteRoutes(siteId)
