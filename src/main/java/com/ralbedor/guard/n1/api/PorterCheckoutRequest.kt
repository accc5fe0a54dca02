/*
 * Serializable checkout request; clientEventId and capturedAt have no defaults, so both are
 * required.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PorterCheckoutRequest(val clientEventId: String, val capturedAt: String)
