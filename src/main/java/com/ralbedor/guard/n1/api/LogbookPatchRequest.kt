/*
 * Serializable pair of required title and body strings; decoding fails if either is missing.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class LogbookPatchRequest(
    val title: String,
    val body: String,
)
