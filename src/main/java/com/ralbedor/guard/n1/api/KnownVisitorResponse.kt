package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * A previously-seen visitor. `visitor` is null when the field is absent.
 */
@Serializable
data class KnownVisitorResponse(
    val visitor: KnownVisitorDto? = null,
)
