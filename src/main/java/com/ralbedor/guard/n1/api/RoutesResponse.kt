/*
 * Holds the patrol route list decoded from a routes response.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * routes has no default, so a payload without it fails decoding.
 */
@Serializable
data class RoutesResponse(val routes: List<PatrolRouteDto>)
