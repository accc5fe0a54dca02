package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.BlockedHit
import com.ralbedor.guard.n1.porter.Rut

/**
 * Resolvedor RUT→identidad en terreno.
 *
 * Función pura: el caller le pasa los datos ya leídos.
 */
object CollectorResolver {

    fun resolve(
        rut: String,
        directory: ResidentDirectory,
        couriers: List<CourierSighting>,
        blocked: List<BlockedVisitor>,
        openParcels: List<ParcelDeskGroup>,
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
        val personHit = directory.lookup(rut)
        if (personHit != null) {
            // Unit numbers must match. The block is compared only when the resident's unit has
            // one, so a block-less unit matches a parcel in any block.
            val waiting = openParcels.firstOrNull {
                it.unitNumber == personHit.unit.number &&
                    (personHit.unit.block == null || it.block == personHit.unit.block)
            }
            // A resident with a registered vehicle falls through to the blocked and courier checks
            // unless a parcel is waiting.
            val hasVehicle = directory.vehicleFor(personHit.person.rut) != null
            // Residente autorizado a entrar: SIN vehículo registrado va como guardia (se INFORMA), WITH vehicle solo si lo pueden asociar a un bulto.
            if (!hasVehicle || waiting != null) return CollectorResolution.Resident(personHit.unit, personHit.person.givenNames, formatted, waiting)
        }
        blocked.find { it.rut == canonical }?.let {
            return CollectorResolution.Blocked(BlockedHit(it), formatted)
        }
        // Couriers are matched on the canonical RUT, after the blocked check.
        val courier = CourierBook.known(couriers, canonical)
        if (courier != null) {
            return CollectorResolution.Known(courier.name ?: formatted, formatted, waitingFor(courier.accountingKey))
        }
        return CollectorResolution.Unknown(formatted)
    }
}
