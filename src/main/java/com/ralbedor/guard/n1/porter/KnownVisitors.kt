package com.ralbedor.guard.n1.porter

import androidx.startup.StartupException
import com.ralbedor.guard.n1.outbox.PorterEventItem
import com.ralbedor.guard.n1.time.ChileTime
import java.time.Instant
import java.time.ZoneId

/**
 * Búsqueda de visitantes conocidos entre los eventos del teléfono.
 */
object KnownVisitors {

    /** Estados de sync aún pendientes de envío. */
    private val PENDING = setOf("LOCAL", "SENDING")

    /**
     * Como [fromPhone], pero sólo entre los eventos aún no sincronizados. Devuelve el [KnownVisitor], o null.
     */
    fun pending(
        events: List<PorterEventItem>,
        docType: DocType,
        docNumber: String,
    ): KnownVisitor? = fromPhone(events.filter { it.syncState in PENDING }, docType, docNumber)

    /** Abreviaturas de los meses. */
    private val MONTHS = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")

    /**
     * Coincidencia por documento entre los eventos del teléfono: el ÚLTIMO
     * check-in no rechazado del visitante.
     * Campos vacíos ⇒ null.
     */
    fun fromPhone(
        events: List<PorterEventItem>,
        docType: DocType,
        docNumber: String,
    ): KnownVisitor? {
        val k = key(docType, docNumber) ?: return null // doc ilegible ⇒ sin coincidencia
        // Stored numbers are compared by normalized key, so formatting differences still match;
        // the latest createdAtEpochMs wins.
        val last = events
            .filter { it.isCheckIn && !it.isRejected && it.docType == docType.wire && it.name.isNotBlank() }
            .filter { key(docType, it.docNumber) == k }
            .maxByOrNull { it.createdAtEpochMs } ?: return null
        return KnownVisitor(
            name = last.name.trim(),
            plate = last.plate?.takeIf { it.isNotBlank() },
            unitId = last.unitId,
            kind = VisitKind.fromWire(last.visitKind),
            company = last.company?.takeIf { it.isNotBlank() },
            authorizedBy = last.authorizedBy?.takeIf { it.isNotBlank() },
            lastEnteredAtMs = last.createdAtEpochMs,
            authorizedResidentId = last.authorizedResidentId,
            authorizedMethod = repeatable(last.authorizedMethod),
            destinationArea = DestinationArea.fromWire(last.destinationArea),
            stay = ExpectedStay.of(last.stayMinutes, last.stayAllDay),
        )
    }

    fun documentId(docType: DocType, docNumber: String): String? {
        val k = key(docType, docNumber) ?: return null
        // The wire-type prefix keeps equal numbers of different types apart.
        return "${docType.wire}:$k"
    }

    /**
     * Normalizes the number before matching: Rut goes through Rut.parse; Other is trimmed and must
     * be 5 to 64 chars, so " AB123 " gives "AB123" and "1234" gives null.
     */
    fun key(docType: DocType, docNumber: String): String? = when (docType) {
        DocType.Rut -> Rut.parse(docNumber)
        DocType.Foreign -> docNumber.trim().takeIf { it.length in 5..64 }
    }

    /**
     * "hoy" | "ayer" | "3 jun" (+año si no es el corriente).
     */
    fun lastVisitLabel(lastEnteredAtMs: Long?, nowMs: Long, zone: ZoneId = ChileTime.ZONE): String? {
        lastEnteredAtMs ?: return null
        val last = Instant.ofEpochMilli(lastEnteredAtMs).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Calendar dates in the zone are compared, so an entry at 23:50 seen at 00:05 reads
        // "ayer".
        return when (last) {
            today -> "hoy"
            today.minusDays(1) -> "ayer"
            else -> "${last.dayOfMonth} ${MONTHS[last.monthValue - 1]}" +
                (if (last.year != today.year) " ${last.year}" else "")
        }
    }

    /** Vacíos no pisan el default. */
    fun fillPick(
        id: String,
        label: String,
        currentId: String?,
        defaultId: String?,
    ): Pair<String?, String?> =
        if (id.isNotBlank() && id != defaultId && (label.isEmpty() || id != label)) {
            // A non-blank id that differs from the default and from a non-empty label becomes the
            // pick; otherwise current, or else default, fills both.
            id to label.ifEmpty { defaultId }
        } else {
            (currentId ?: defaultId).let { it to it }
        }

    /**
     * An InvitationQr authorization is never offered for reuse; it maps to null.
     */
    internal fun repeatable(wire: String?): AuthMethod? =
        AuthMethod.fromWire(wire)?.takeIf { it != AuthMethod.InvitationQr }
}
