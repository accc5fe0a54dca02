package com.ralbedor.guard.n1.porter

/** A site's towers together with the separator used with them. */
internal data class TowerStyle(
    val towers: List<String>,
    val separator: String,
)
