package com.ralbedor.guard.n1.ui

/**
 * What became of one SOS send. [serverId] is set when the event was
 * accepted; [refusedStatus] is set when it was answered but refused.
 */
internal data class SentSos(
    val clientEventId: String,
    val delivery: SosDelivery,
    val serverId: String?,
    val refusedStatus: Int?,
    val central: SosCentral?,
    val centralRefused: Boolean,
)
