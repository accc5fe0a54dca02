package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.ProduceStateScope

import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.KnownVisitor

/**
 * The visitor known through [GateActions.porteria] for [canonicalRut], or null
 * when there is no RUT.
 */
internal suspend fun ProduceStateScope<KnownVisitor?>.knownVisitorFor(
    canonicalRut: String?,
    gate: GateActions,
) {
    // With no RUT this yields null without querying porteria.
    value =
        canonicalRut?.let {
            gate.porteria.knownVisitor(DocType.Rut, it)
        }
}
