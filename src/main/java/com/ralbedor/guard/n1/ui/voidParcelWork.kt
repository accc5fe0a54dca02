/*
 * Voids the parcel named by parcelKey with reason via parcelDesk, returning its result.
 */
package com.ralbedor.guard.n1.ui

internal suspend fun voidParcelWork(c: DutyViewModel, parcelKey: String, reason: String) =
    c.parcelDesk.voidParcel(parcelKey, reason)
