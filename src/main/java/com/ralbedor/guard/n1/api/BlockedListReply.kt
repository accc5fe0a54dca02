/*
 * Pairs an optional decoded blocked list with its optional etag.
 */
package com.ralbedor.guard.n1.api

data class BlockedListReply(val list: BlockedListResponse?, val etag: String?)
