package com.ralbedor.guard.n1.porter

/** The identity document a person shows at the gate: a Chilean RUT or a foreign document. */
enum class DocType(val wire: String, val label: String) {
    Rut("rut", "RUT"),
    Foreign("foreign", "Documento extranjero");

    companion object {
        /** Null for a type the app does not know. */
        fun fromWire(wire: String?): DocType? = entries.firstOrNull { it.wire == wire }
    }
}
