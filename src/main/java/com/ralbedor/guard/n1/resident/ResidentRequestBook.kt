package com.ralbedor.guard.n1.resident

/** Rules of the resident request form. */
object ResidentRequestBook {
    /** One '@' between a local part and a dotted domain, with no spaces. */
    val email = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
}
