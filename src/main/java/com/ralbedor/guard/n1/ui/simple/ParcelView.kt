package com.ralbedor.guard.n1.ui.simple

/** The parcel list filters, in chip order. */
enum class ParcelView(val label: String, val tag: String) {
    AT_DESK("En mesón", "encomienda-vista-meson"),
    HANDED_VIEW("Entregadas", "encomienda-vista-entregadas"),
    ALL("Todas", "encomienda-vista-todas"),
}
