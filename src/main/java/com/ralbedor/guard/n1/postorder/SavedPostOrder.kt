/*
 * Serializable snapshot of one site's optional post order and the time it was saved, in epoch
 * milliseconds.
 */
package com.ralbedor.guard.n1.postorder

import kotlinx.serialization.Serializable

@Serializable
data class SavedPostOrder(val siteId: String, val order: PostOrder? = null, val savedAtEpochMs: Long = 0)
