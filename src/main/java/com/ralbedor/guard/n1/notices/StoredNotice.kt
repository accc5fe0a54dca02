package com.ralbedor.guard.n1.notices

import kotlinx.serialization.Serializable

/**
 * A stored notice, serializable with kotlinx.serialization. [endsAt] is
 * optional and defaults to null.
 */
@Serializable
data class StoredNotice(
    val id: String,
    val title: String,
    val body: String,
    val endsAt: String? = null,
    val publishedAt: String,
)
