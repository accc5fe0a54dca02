/*
 * Serializable call record; a missing callerName decodes as empty and endReason as null.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class CallDto(
    val id: String,
    val mode: String,
    val state: String,
    val callerSide: String,
    val callerName: String = "",
    val endReason: String? = null,
)
