package com.ralbedor.guard.n1.ui

/** The steps of a gate entry: the RUT, the ID photo, then the visitor's details. */
enum class EntryStep {
    Rut,
    IdPhoto,
    Datos,
}
