package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/** Una unidad del sitio: [id] la identifica, [label] es el nombre para mostrar
 *  y [active] indica si está activa. */
@Serializable
data class SiteUnit(
    val id: String,
    val label: String,
    val active: Boolean,
)
