/*
 * Stores fetched site data: routes are saved with the current time, and post-order state is saved
 * for a matching order, or as null on a not-found reply.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.session.GuardProfile

/** Persist successfully listed routes and record post-order state only for the current site. */
internal fun DutyViewModel.saveSiteRoundsResults(
    listed: ApiResult<List<PatrolRoute>>,
    order: ApiResult<PostOrder>,
    siteId: String,
    profile: GuardProfile,
) {
    // A failed route save is swallowed, so the post-order step still runs.
    runCatching {
        if (listed is ApiResult.Ok) siteRounds.save(profile.accountId, siteId, listed.value, System.currentTimeMillis())
    }
    when {
        order is ApiResult.Ok && (order.value as PostOrder).siteId == siteId -> {
            savePostOrderState(profile.accountId, siteId, order.value as PostOrder)
        }
        // Other errors, and orders for another site, leave stored post-order state unchanged.
        order is ApiResult.Err && order.status == 404 && order.message.orEmpty().startsWith("post_order_not_found") -> {
            savePostOrderState(profile.accountId, siteId, null)
        }
    }
}
