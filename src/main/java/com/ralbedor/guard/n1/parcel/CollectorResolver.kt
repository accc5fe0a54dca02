package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.BlockedEntry
import com.ralbedor.guard.n1.porter.BlockedMatcher
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.porter.KnownVisitor
import com.ralbedor.guard.n1.porter.KnownVisitors
import com.ralbedor.guard.n1.porter.Rut
import java.time.Instant

/**
 * Resolvedor RUT→identidad en terreno.
 *
 * Función pura: el caller le pasa los datos ya leídos.
 */
object CollectorResolver {

    fun resolve(
        rut: String,
        units: List<HouseholdUnit>,
        known: KnownVisitor?,
        openParcels: List<ParcelDeskGroup>,
        now: Instant,
        blocked: List<BlockedEntry>,
    ): CollectorResolution {
        /**
         * El bulto abierto de la unidad indicada. La búsqueda es siempre por
         * la unidad, nunca por el apellido.
         */
        fun waitingFor(accountingKey: String?): ParcelDeskGroup? {
            val key = accountingKey ?: return null
            return openParcels.firstOrNull { it.unitId == key }
        }

        val formatted = Rut.format(rut)
        val canonical = Rut.parse(rut)
        // A RUT that doesn't parse is Incomplete only when blank. Any other text is Unknown and
        // carries the formatted input.
        if (canonical == null) {
            return if (rut.isBlank()) CollectorResolution.Incomplete else CollectorResolution.Unknown(formatted)
        }
        val id = KnownVisitors.documentId(DocType.Rut, canonical)
        val personHit = units.firstNotNullOfOrNull { unit ->
            unit.people.firstOrNull { KnownVisitors.documentId(it.docType, it.docNumber) == id }?.let { unit to it }
        }
        if (personHit != null) {
            val (unit, person) = personHit
            val waiting = waitingFor(unit.unitId)
            // A resident with a registered vehicle falls through to the blocked and known checks
            // unless a parcel is waiting.
            val hasVehicle = unit.vehicles.isNotEmpty()
            // Residente autorizado a entrar: SIN vehículo registrado va como guardia (se INFORMA), WITH vehicle solo si lo pueden asociar a un bulto.
            if (!hasVehicle || waiting != null) return CollectorResolution.Resident(unit, person.fullName, formatted, waiting)
        }
        BlockedMatcher.match(blocked, DocType.Rut, canonical, null, now)?.let {
            return CollectorResolution.Blocked(it, formatted)
        }
        // The remembered visitor of this RUT, after the blocked check.
        if (known != null) {
            return CollectorResolution.Known(known.name, formatted, waitingFor(known.unitId))
        }
        return CollectorResolution.Unknown(formatted)
    }
}
