/*
 * Serializable record holding one required boolean, failed, with no default value.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class CallEndDto(
    val failed: Boolean
)
