/*
 * Wraps server entries for serialization; a missing iceServers field decodes as an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class IceServersDto(
    val iceServers: List<IceServerDto> = emptyList(),
)
