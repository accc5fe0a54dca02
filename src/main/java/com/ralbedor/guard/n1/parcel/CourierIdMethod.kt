package com.ralbedor.guard.n1.parcel

/** How the courier's identity was taken: typed in, or read from the ID card. */
enum class CourierIdMethod(val wire: String) {
    Manual("manual"),
    Escaneo("escaneo"),
}
