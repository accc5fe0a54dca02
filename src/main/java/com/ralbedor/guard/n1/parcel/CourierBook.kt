package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.Rut

/**
 * Libro puro de identificación de couriers, sobre los avistamientos ya vistos.
 */
object CourierBook {

    /**
     * Identidad conocida para un RUT — o nada. El RUT siempre se devuelve
     * CANÓNICO. Se toma el avistamiento con nombre más reciente.
     */
    fun known(seen: List<CourierSighting>, rut: String): KnownCourier? {
        val canonical = Rut.parse(rut) ?: return null
        // Unnamed sightings are ignored, so a RUT seen only without a name returns null. The
        // sightings count includes only named matches.
        val matches = seen
            .filter { it.rut == canonical && !it.name.isNullOrBlank() }
            .sortedByDescending { it.atEpochMs }
        val match = matches.firstOrNull() ?: return null
        return KnownCourier(
            rut = canonical,
            name = match.name ?: "",
            company = match.company,
            companyOther = match.companyOther,
            seen = matches.size,
        )
    }

    /**
     * "Empresa · Nombre" / "Empresa · No quiso identificarse" para el resumen
     * del registro. `null` = no fue identificado en lo absoluto.
     */
    fun summary(company: String?, companyOther: String?, courierName: String?, noQuiso: Boolean): String? {
        // When fromWire returns null there is no company part. For Otra, a non-blank companyOther
        // replaces the label.
        val base = CourierCompany.fromWire(company)?.let { c ->
            if (c == CourierCompany.Otra && !companyOther.isNullOrBlank()) companyOther else c.label
        }
        val who = when {
            // Refusing to identify takes precedence over any given courier name.
            noQuiso -> "No quiso identificarse"
            !courierName.isNullOrBlank() -> courierName
            else -> null
        }
        // With only a name you get just the name; with neither part, the result is null.
        return listOfNotNull(base, who).takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }
}
