package com.ralbedor.guard.n1.ui

// Backend 404: save the post order state for this account and site without an order.
internal suspend fun DutyViewModel.clearSavedPostOrder(account: String, siteId: String) = savePostOrderState(account, siteId, null)
