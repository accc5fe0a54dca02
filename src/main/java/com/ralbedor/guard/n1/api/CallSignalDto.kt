/*
 * Serializable signal pairing a type string with an untyped JSON payload in data.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CallSignalDto(val type: String, val data: JsonElement)
