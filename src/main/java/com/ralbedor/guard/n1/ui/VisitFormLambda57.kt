/*
 * Turns one-argument form events into writes on two captured states, with an integer selector
 * choosing the branch. The events are typed text, permission answers, picked indices, item editors
 * and times. The input arrives as Any? and each branch casts it to the type it expects, so a
 * mismatched selector and event type throws a ClassCastException. Most branches store the input,
 * or something derived from it, in the first state. They then reset or fill the second state,
 * which in several branches receives an error message or a next step.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.face.CaptureFailure
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.UnitKind
import com.ralbedor.guard.n1.ui.simple.`DeliveryEntry$lambda$31`
import com.ralbedor.guard.n1.ui.simple.ItemEditor
import com.ralbedor.guard.n1.ui.simple.ParcelStep
import com.ralbedor.guard.n1.ui.simple.`VehicleEntry$lambda$58`

/**
 * Shared holder for one-argument callbacks capturing two states; [classId] picks which body runs.
 */
@Suppress("UNCHECKED_CAST")
class VisitFormLambda57(
    val first: MutableState<Any?>,
    val second: MutableState<Any?>,
    val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
        when (classId) {
            0 -> {
                val text = input as String
                first.value = text
                // On every text change the photo in the second state is replaced by its dropped()
                // result; a non-OnlineIdPhoto value there makes the cast throw.
                second.value = (second.value as OnlineIdPhoto).dropped()
            }
            1 -> {
                val granted = input as Boolean
                first.value = granted
                // On denial the second state must hold a failure callback, which receives
                // CaptureFailure.Permission; a grant only records true.
                if (!granted) {
                    (second.value as (CaptureFailure) -> Unit).invoke(CaptureFailure.Permission)
                }
            }
            2 -> if (input as Boolean) {
                `HouseholdSearchCard$lambda$16`(first, true)
            } else {
                second.value = "Sin permiso de c\u00e1mara. Escribe la patente."
            }
            3 -> {
                // The input is an ordinal into UnitKind.entries, so 0 picks the first declared
                // kind; an index outside the list throws IndexOutOfBoundsException.
                val kind = UnitKind.entries[input as Int]
                first.value = kind
                second.value = null
            }
            4 -> {
                val text = input as String
                first.value = text
                second.value = null
            }
            5 -> if (input as Boolean) {
                first.value = true
            } else {
                second.value = "Sin micr\u00f3fono"
            }
            6 -> if (input as Boolean) {
                first.value = true
            } else {
                second.value = "Sin permiso de c\u00e1mara"
            }
            7 -> {
                val message = input as String
                first.value = false
                second.value = message
            }
            // Selectors 8, 11, 14 and 20 run this same body: the first state gets the notice built
            // from the label and the second is cleared.
            8 -> {
                val label = input as String
                first.value = requestedNotice(label)
                second.value = null
            }
            9 -> {
                // A null input falls back to "otro" and leaves the second state as it was. Any
                // non-null text, even an empty one, resets the second state to an empty string.
                val text = input as String?
                first.value = text ?: "otro"
                if (text != null) {
                    second.value = ""
                }
            }
            10 -> {
                val text = input as String
                `NewVisitForm$lambda$73`(first, false)
                second.value = text
            }
            11 -> {
                val label = input as String
                first.value = requestedNotice(label)
                second.value = null
            }
            12 -> {
                val text = input as String
                `DeliveryEntry$lambda$31`(first, false)
                second.value = text
            }
            13 -> {
                val key = input as String
                first.value = key
                second.value = ParcelStep.HandOver
            }
            14 -> {
                val label = input as String
                first.value = requestedNotice(label)
                second.value = null
            }
            15 -> {
                val text = input as String
                first.value = text
                second.value = "auto"
            }
            16 -> {
                val millis = input as Long
                first.value = millis
                second.value = false
            }
            17 -> {
                val id = input as String
                first.value = id
                second.value = EntryStep.Datos
            }
            18 -> {
                val text = input as String
                first.value = text
                // Only non-empty text sets the second state to true; clearing the text never sets
                // it back to false.
                if (text.length > 0) {
                    second.value = true
                }
            }
            19 -> {
                val editor = input as ItemEditor
                // Both fields of the ItemEditor are copied out, so the two states describe the
                // same item after this call.
                first.value = editor.kind
                second.value = editor.itemId
            }
            20 -> {
                val label = input as String
                first.value = requestedNotice(label)
                second.value = null
            }
            21 -> if (input as Boolean) {
                first.value = true
            } else {
                second.value = "Sin permiso de c\u00e1mara. Escribe la patente."
            }
            else -> {
                // Reached by selector 22 and by any value outside 0 to 21. Like selectors 10 and
                // 12, it first passes the first state with false to a helper and then stores the
                // text.
                val text = input as String
                `VehicleEntry$lambda$58`(first, false)
                second.value = text
            }
        }
    }
}
