package com.ralbedor.guard.n1.porter

/** Una unidad del sitio: [id] la identifica, [label] es el nombre para mostrar
 *  y [active] indica si está activa. */
data class SiteUnit(
    val id: String,
    val label: String,
    val active: Boolean,
)
