/*
 * Serializable checkpoint record with order, QR payload, optional NFC UID, coordinates, radius and
 * checklist items.
 */
package com.ralbedor.guard.n1.cache

import kotlinx.serialization.Serializable

/**
 * Fields with defaults can be missing when decoding; confirmMode then becomes "qr_nfc".
 */
@Serializable
internal data class CachedCheckpoint(
    val id: String,
    val name: String,
    val order: Int,
    val qrPayload: String,
    val nfcUid: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val checklist: List<CachedChecklistItem> = emptyList(),
    val confirmMode: String = "qr_nfc",
    val radiusM: Double? = null,
)
