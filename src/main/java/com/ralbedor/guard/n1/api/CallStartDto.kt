/*
 * Serializable payload carrying a single call mode as a plain string.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class CallStartDto(val mode: String)
