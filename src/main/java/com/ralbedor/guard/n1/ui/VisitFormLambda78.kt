/*
 * Serves as a no-argument click handler over one captured state, where the integer selector picks
 * a fixed write. The write sets true, false or null, chooses a parcel step or chat view, stores a
 * camera notice, or hands off to a delivery helper. Any selector above 28 or below 0 selects
 * ChatView.PickDepto.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.ui.simple.ChatView
import com.ralbedor.guard.n1.ui.simple.`DeliveryEntry$lambda$31`
import com.ralbedor.guard.n1.ui.simple.LabelNote
import com.ralbedor.guard.n1.ui.simple.ParcelStep

/**
 * Shared holder for no-argument callbacks capturing a single state; [classId] picks which body runs.
 */
@Suppress("UNCHECKED_CAST")
class VisitFormLambda78(
    val state: MutableState<Any?>,
    val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> state.value = true
            1 -> state.value = false
            2 -> state.value = true
            3 -> state.value = true
            4 -> state.value = false
            // Here the state must hold a no-argument callback, which is run rather than replaced.
            5 -> (state.value as () -> Unit).invoke()
            // Toggles a Boolean; a null or non-Boolean value makes the cast throw.
            6 -> state.value = !(state.value as Boolean)
            7 -> state.value = null
            // Both selectors hand the state itself to the helper, passing true for 8 and false for
            // 9.
            8 -> `DeliveryEntry$lambda$31`(state, true)
            9 -> `DeliveryEntry$lambda$31`(state, false)
            10 -> state.value = true
            11 -> state.value = false
            12 -> state.value = false
            13 -> state.value = false
            14 -> state.value = true
            15 -> state.value = false
            16 -> state.value = false
            17 -> state.value = ParcelStep.Desk
            18 -> state.value = ParcelStep.History
            19 -> state.value = null
            20 -> state.value = true
            21 -> state.value = false
            22 -> state.value = LabelNote("Sin c\u00e1mara")
            23 -> state.value = false
            24 -> state.value = null
            25 -> state.value = false
            26 -> state.value = null
            27 -> state.value = ChatView.List
            28 -> state.value = ChatView.Central
            else -> state.value = ChatView.PickDepto
        }
    }
}
