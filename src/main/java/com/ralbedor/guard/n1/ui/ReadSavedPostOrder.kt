package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.postorder.SavedPostOrder

// The saved copy for this account and site; a failed read counts as none.
internal suspend fun DutyViewModel.readSavedPostOrder(account: String, siteId: String): SavedPostOrder? = try {
    // Any Throwable is caught here, not only I/O errors.
    savedPostOrders.read(account, siteId)
} catch (_: Throwable) {
    null
}
