package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import java.text.Normalizer

/**
 * Pure door check-in logic.
 */
object DoorCheckins {

    /**
     * Maps a failed request to the check-in being gone: 409 when it expired or another
     * guard already handled it, 404 when it no longer exists; null for any other failure.
     */
    fun gone(err: ApiResult.Err, visitorName: String): DoorDecision.Gone? = when {
        // Tested before the plain 409, because an expired check-in is also a 409 and would
        // otherwise read as handled by another guard.
        err.status == 409 && err.message.contains("checkin_expired") ->
            DoorDecision.Gone(
                "La solicitud de $visitorName venció. Si sigue en la puerta, regístrala a mano.",
            )
        err.status == 409 ->
            DoorDecision.Gone("Otro guardia ya atendió la solicitud de $visitorName.")
        err.status == 404 -> DoorDecision.Gone("La solicitud de $visitorName ya no existe.")
        else -> null
    }

    /**
     * The Porter's starting draft for a check-in: a visit, the check-in's document (RUT
     * when it has no type), and the unit whose normalized label is the only active match,
     * else null.
     */
    internal fun prefill(checkin: DoorCheckin, units: List<SiteUnit>): PorterDraft {
        val key = unitKey(checkin.unitLabel)
        // A label made only of unit words gives an empty key, which matches no unit.
        val unitId = if (key.isEmpty()) {
            null
        } else {
            // Two or more active units with the same key leave the unit unset.
            units.filter { it.active && unitKey(it.label) == key }.singleOrNull()?.id
        }
        return PorterDraft(
            personType = PersonType.Visit,
            docType = checkin.docType ?: DocType.Rut,
            docNumber = checkin.docNumber.orEmpty(),
            name = checkin.visitorName,
            unitId = unitId,
        )
    }

    /**
     * The match key for a unit label: lowercase, accents stripped, only letters, digits,
     * `#` and `°` kept, and leading unit words ("departamento", "depto", "casa", ...)
     * dropped, so "Depto. 302" and "departamento 302" share a key.
     */
    private fun unitKey(label: String): String {
        val stripped = Normalizer.normalize(label.lowercase(), Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .filter { it.isLetterOrDigit() || it == '#' || it == '\u00b0' }
        // Unit words are stripped repeatedly, so "Depto. N° 302" becomes "depton°302" and then
        // "302".
        return stripped.replace(UNIT_WORDS, "")
    }

    private val UNIT_WORDS = Regex(
        "^(departamento|depto|dpto|dep|casa|oficina|of|unidad|n\u00b0|no|nro|#)+",
    )
}
