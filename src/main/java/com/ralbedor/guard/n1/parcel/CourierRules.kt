/*
 * Checks a courier draft in the order the form asks for its fields and returns the message for the
 * first gap found, so only one message shows, or null when nothing is missing.
 */
package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.Rut

object CourierRules {

    /** El cartel de qué falta (null = listo). */
    fun error(draft: CourierDraft): String? {
        // A refused delivery is ready with no courier data at all.
        if (draft.refused) return null
        if (draft.company == null) return "Elige la empresa"
        if (draft.company == CourierCompany.Otra && draft.companyOther.isBlank()) return "Escribe la empresa"
        if (draft.companyOther.trim().length > 80) return "Escribe la empresa"
        if (draft.name.isBlank()) return "Escribe el nombre"
        if (draft.name.trim().length > 160) return "Escribe el nombre"
        if (draft.rut.isBlank()) return "Escribe el RUT"
        if (Rut.parse(draft.rut) == null) return "RUT inválido"
        return null
    }
}
