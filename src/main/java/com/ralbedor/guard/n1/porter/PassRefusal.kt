package com.ralbedor.guard.n1.porter

/** Why a visit pass was not admitted; [words] is what the guard reads. */
enum class PassRefusal(val code: String?, val words: String) {
    NotOnDuty(null, "Debes estar en servicio en esta sede para admitir pases"),
    InvalidQr("invalid_qr", "El código no es un pase de visita"),
    Unknown("pass_not_found", "Pase desconocido"),
    Used("pass_used", "El pase ya fue usado"),
    Revoked("pass_revoked", "El pase fue anulado"),
    NotYetValid("pass_not_yet_valid", "El pase aún no es válido"),
    Expired("pass_expired", "El pase venció"),
    Blocked("visitor_blocked", "La persona está en la lista de bloqueados"),
    Offline(null, "Sin conexión. Reintenta o registra la entrada a mano");

    companion object {
        /** The refusal whose server code appears in [text], or null when none does. */
        fun fromText(text: String?): PassRefusal? =
            text?.let { t -> entries.firstOrNull { it.code != null && it.code in t } }
    }
}
