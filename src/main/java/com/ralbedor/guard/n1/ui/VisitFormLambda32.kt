/*
 * A no-argument callback whose classId picks one fixed update of two shared Compose states. Each
 * case gives the pair its own meaning, so a case relies on the value types its caller stored
 * there, and a cast fails at run time if they differ.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.ui.simple.Picking

class VisitFormLambda32(
    @JvmField val `$flow`: MutableState<Any?>,
    @JvmField val `$message`: MutableState<Any?>,
    private val classId: Int,
) : () -> Unit {

    override fun invoke() {
        // Cases 0 and 5 do the same thing. Cases 4 and 11 set the same text, but case 4 resets
        // flow to an empty string and case 11 resets it to false.
        when (classId) {
            0 -> {
                `$flow`.value = false
                `$message`.value = ""
            }
            1 -> {
                `OnDutyShell$lambda$50`(`$flow`, false)
                `$message`.value = DutyPlace.Messages
            }
            2 -> {
                `HouseholdSearchCard$lambda$16`(`$flow`, false)
                `$message`.value = "No se pudo abrir la cámara. Escribe la patente."
            }
            3 -> {
                `$flow`.value = ""
                `$message`.value = "No se pudo abrir la cámara. Escribe el RUT y el nombre."
            }
            4 -> {
                `$flow`.value = ""
                `$message`.value = "No se pudo abrir la cámara. Escribe la patente."
            }
            5 -> {
                `$flow`.value = false
                `$message`.value = ""
            }
            6 -> {
                // Message is cleared only when flow was false, so running this again while flow is
                // already true keeps the current text.
                if (!(`$flow`.value as Boolean)) {
                    `$message`.value = ""
                }
                `$flow`.value = true
            }
            7 -> {
                `$flow`.value = false
                `$message`.value = true
            }
            8 -> {
                `$flow`.value = false
                `$message`.value = "Sin cámara"
            }
            // Flow must hold a non-null String here; null or any other type makes the cast throw.
            9 -> `$message`.value = `$flow`.value as String
            10 -> {
                `$flow`.value = null
                `$message`.value = null
            }
            11 -> {
                `$flow`.value = false
                `$message`.value = "No se pudo abrir la cámara. Escribe la patente."
            }
            else -> {
                `$flow`.value = null
                // Toggles the picker: None or Day becomes RangeFrom, and any other value, such as
                // RangeFrom, becomes None.
                val current = `$message`.value as Picking
                `$message`.value =
                    if (current == Picking.None || `$message`.value as Picking == Picking.Day) Picking.RangeFrom else Picking.None
            }
        }
    }
}
