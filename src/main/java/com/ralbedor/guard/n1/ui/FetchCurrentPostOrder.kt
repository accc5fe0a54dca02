package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult

// One request for the site's current post order.
internal suspend fun DutyViewModel.fetchCurrentPostOrder(siteId: String) = api.getCurrentPostOrder(siteId)
