package com.ralbedor.guard.n1.porter

/** What a blocked-list entry names: a RUT, another document (same wire as its [DocType]) or a plate. */
enum class BlockedKind(val wire: String) {
    Rut(DocType.Rut.wire),
    Document(DocType.Foreign.wire),
    Plate("plate");

    companion object {
        fun fromWire(wire: String?): BlockedKind? = entries.firstOrNull { it.wire == wire }
    }
}
