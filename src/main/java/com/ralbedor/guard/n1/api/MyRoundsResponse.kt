/*
 * Serializable holder for a list of rounds; a missing rounds field decodes as an empty list.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class MyRoundsResponse(
    val rounds: List<GuardRoundDto> = emptyList(),
)
