package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.ProduceStateScope

import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.KnownVisitor

/**
 * The visitor known through [ParcelActions.knownVisitor] for [canonicalRut], or null
 * when there is no RUT.
 */
internal suspend fun ProduceStateScope<KnownVisitor?>.knownVisitorFor(
    canonicalRut: String?,
    parcel: ParcelActions,
) {
    // With no RUT this yields null without a lookup.
    value =
        canonicalRut?.let {
            parcel.knownVisitor(DocType.Rut, it)
        }
}
