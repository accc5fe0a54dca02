package com.ralbedor.guard.n1.porter

import java.time.Instant

object AuthorizedVisits {

    // 409 reasons under which a visit pass is refused.
    @JvmField
    val PASS_REFUSED_409: Set<String> =
        setOf("expired", "revoked", "used", "wrong_site", "not_yet_valid", "doc_mismatch")

    // Doc-number comparison key: upper-cased, with whitespace, dots and hyphens stripped
    // (so 12.345.678-5 matches 12345678-5).
    fun comparableDoc(s: String): String =
        s.uppercase().replace(Regex("[\\s.\\-]"), "")

    // Epoch millis of an ISO-8601 instant; null when the string is malformed.
    fun epochMs(iso: String): Long? = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()

    // Builds a visit draft prefilled from an authorized visit.
    internal fun prefill(visit: AuthorizedVisit): PorterDraft =
        PorterDraft(
            personType = PersonType.Visit,
            docType = visit.docType ?: DocType.Rut,
            docNumber = visit.docNumber.orEmpty(),
            name = visit.visitorName,
            unitId = visit.unitId,
            plate = visit.plate,
            invitationId = visit.id,
        )
}
