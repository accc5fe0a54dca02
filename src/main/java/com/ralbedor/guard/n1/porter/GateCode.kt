package com.ralbedor.guard.n1.porter

/** A code entered at the gate. */
sealed interface GateCode {
    /** The code as raw text. */
    data class Pass(val raw: String) : GateCode

    /** An identity card scan and the fields it fills. */
    data class IdCard(val fill: IdScanFill) : GateCode
}
