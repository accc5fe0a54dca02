package com.ralbedor.guard.n1.porter

/** What a gate photo is read for: an ID card or a vehicle plate. */
enum class PhotoTarget {
    IdCard,
    Plate,
}
