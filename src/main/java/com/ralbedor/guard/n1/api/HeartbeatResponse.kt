/*
 * Decodes a heartbeat reply into an acknowledgement flag, a device id, a receipt time and optional
 * app version hints.
 */
package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val ok: Boolean,
    val deviceId: String,
    val receivedAt: String,
    val minAppVersion: String? = null,
    val latestAppVersionCode: Int? = null,
)
