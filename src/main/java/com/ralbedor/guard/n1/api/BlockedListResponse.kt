/*
 * Serializable blocked-entry list; a missing entries field decodes to an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class BlockedListResponse(val entries: List<BlockedEntryDto> = emptyList())
