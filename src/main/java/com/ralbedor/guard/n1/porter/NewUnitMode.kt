package com.ralbedor.guard.n1.porter

/** How the guard adds a unit missing from the list: as a request the administration reviews. */
enum class NewUnitMode {
    Request,
}
