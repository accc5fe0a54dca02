package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.postorder.PostOrder

// Stores the site's central phone (a blank or missing one removes the entry; a
// failed write is ignored), then saves the fetched post order for the account
// and site.
internal suspend fun DutyViewModel.storeCentralPhone(account: String, siteId: String, remote: ApiResult.Ok<*>, central: String?) {
    // A blank siteId skips the phone write entirely, but the post order below is still saved.
    if (siteId.isNotBlank()) runCatching { centralPhones.prefs.edit().apply { if (central.isNullOrBlank()) remove(siteId) else putString(siteId, central) }.apply() }
    savePostOrderState(account, siteId, (remote.value as PostOrder))
}
