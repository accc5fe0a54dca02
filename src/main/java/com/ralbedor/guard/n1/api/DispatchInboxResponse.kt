/*
 * Holds the dispatch list of a serializable inbox response.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * A missing dispatches field decodes as an empty list.
 */
@Serializable
data class DispatchInboxResponse(val dispatches: List<DispatchDto> = emptyList())
