package com.ralbedor.guard.n1.porter

/** The first piece missing before an entry can be saved, in the order the form asks for them. */
enum class EntryGap {
    Rut,
    Document,
    BadRut,
    Name,
    Unit,
    Who,
    How,
    Company,
    Stay,
    Plate,
}
