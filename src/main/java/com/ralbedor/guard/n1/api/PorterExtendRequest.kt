/*
 * Serializable extend request: the checkout fields plus a required integer minutes, all without
 * defaults.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PorterExtendRequest(val clientEventId: String, val capturedAt: String, val minutes: Int)
