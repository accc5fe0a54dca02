package com.ralbedor.guard.n1.face

import com.ralbedor.guard.n1.ui.EnterDutyRecord

/** Efeitos emitidos pelo fluxo de rosto. */
internal sealed interface FaceEffect {
    /**
     * Offer accepts any FacePayload, while Send only takes a Proof.
     */
    data class Offer(val why: String, val record: EnterDutyRecord, val payload: FacePayload) : FaceEffect

    data object ReloadPolicy : FaceEffect

    /** Envia o registro com a prova de rosto anexada. */
    data class Send(
        val record: EnterDutyRecord,
        val payload: FacePayload.Proof,
    ) : FaceEffect
}
