package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** Body carrying SOS details and an optional capture time. */
@Serializable
data class SosDetailsRequest(val details: String, val capturedAt: String? = null)
