/*
 * Carries the ok flag, device id and receipt decoded from a response.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenResponse(
    val ok: Boolean,
    val deviceId: String,
    val receipt: String
)
