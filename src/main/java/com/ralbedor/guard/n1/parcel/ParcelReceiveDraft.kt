/*
 * Collects unit, carrier, optional tracking, and courier and recipient drafts for receiving a
 * parcel.
 */
package com.ralbedor.guard.n1.parcel

data class ParcelReceiveDraft(
    val unitId: String,
    val carrier: String = "",
    val tracking: String? = null,
    val courier: CourierDraft,
    val recipient: RecipientDraft,
)
