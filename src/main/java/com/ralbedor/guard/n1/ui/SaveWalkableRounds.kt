/*
 * Persists a successfully loaded route list for one account and site.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.patrol.PatrolRoute

suspend fun saveWalkableRounds(model: DutyViewModel, account: String, siteId: String, loaded: ApiResult.Ok<List<PatrolRoute>>) =
  runCatching {
    // Failures come back inside the returned Result rather than being thrown.
    model.siteRounds.save(account, siteId, loaded.value, System.currentTimeMillis())
  }
