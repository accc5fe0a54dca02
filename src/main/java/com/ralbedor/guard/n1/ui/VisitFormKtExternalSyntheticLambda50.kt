/*
 * Calls the captured callback with a constant chosen by variant: an EntryStep, DutyPlace.Porteria,
 * a Boolean, an empty string, 0, 1 or null.
 */
package com.ralbedor.guard.n1.ui

// Several unrelated handlers share this class; the variant selects which value is passed on.
class VisitFormKtExternalSyntheticLambda50(
    val callback: (Any?) -> Unit,
    val variant: Int,
) : () -> Unit {

    override fun invoke() {
        // Variants above 15 or below 0 pass null, as do 1, 5, 7 and 13 to 15. The callback takes
        // Any?, so it must handle every one of these types.
        when (variant) {
            0 -> callback(EntryStep.Datos)
            1 -> callback(null)
            2 -> callback(DutyPlace.Porteria)
            3 -> callback(false)
            4 -> callback(true)
            5 -> callback(null)
            6 -> callback("")
            7 -> callback(null)
            8 -> callback(EntryStep.Datos)
            9 -> callback(EntryStep.Rut)
            10 -> callback(EntryStep.Rut)
            11 -> callback(0)
            12 -> callback(1)
            13 -> callback(null)
            14 -> callback(null)
            15 -> callback(null)
            else -> callback(null)
        }
    }
}
