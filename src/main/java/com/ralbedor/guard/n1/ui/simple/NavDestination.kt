package com.ralbedor.guard.n1.ui.simple

import cl.safedipro.guardia.R

/** The bottom nav bar's tabs, in the order they are shown. */
enum class NavDestination(val label: String, val icon: Int, val tag: String) {
    PORTERIA("Portería", R.drawable.ic_door_open, "nav-porteria"),
    ENCOMIENDA("Encomiendas", R.drawable.ic_package_2, "nav-encomienda"),
    LIBRO("Libro", R.drawable.ic_description, "nav-libro"),
    MAS("Más", R.drawable.ic_list_checks, "nav-mas"),
}
