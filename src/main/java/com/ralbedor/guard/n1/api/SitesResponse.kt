package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** Wraps a site list. */
@Serializable
data class SitesResponse(val sites: List<SiteDto>)
