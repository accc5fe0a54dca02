package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.postorder.PostOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Loads the site's routes and its current post order in parallel on the IO dispatcher. */
private suspend fun DutyViewModel.fetchSiteRounds(siteId: String): Pair<ApiResult<List<PatrolRoute>>, ApiResult<PostOrder>> = coroutineScope {
    val listed = async(Dispatchers.IO) { api.listSiteRoutes(siteId) }
    val order = async(Dispatchers.IO) { fetchCurrentPostOrder(siteId) }
    // Both requests run concurrently; if either throws, coroutineScope cancels the other and
    // rethrows.
    listed.await() to order.await()
}
