package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.porter.VisitKind

/** The gate's entry shortcuts, in chip order: category, test tag and the visit kind they register. */
enum class GateShortcut(val categoria: Categoria, val tag: String, val kind: VisitKind) {
    DELIVERY(Categoria.DELIVERY, "atajo-delivery", VisitKind.Delivery),
    SERVICIO(Categoria.SERVICIO, "atajo-servicio", VisitKind.Service),
    VEHICULO(Categoria.VEHICULO, "atajo-vehiculo", VisitKind.Visit),
    FRECUENTE(Categoria.FRECUENTE, "atajo-frecuente", VisitKind.Visit),
}
