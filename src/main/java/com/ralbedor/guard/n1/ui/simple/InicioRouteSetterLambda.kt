/*
 * A single Function1 serves as many setter callbacks, with the branch chosen by a classId fixed at
 * construction. Most branches cast the argument to the type that branch expects and write it into
 * the shared MutableState. Some branches cut text to a length cap, and others store a derived
 * value: a subject, an id or a saved form. Branch 18 instead reads the state as a (String) -> Unit
 * and calls it. An argument of the wrong type for the classId throws ClassCastException.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.dictation.appendDictated
import com.ralbedor.guard.n1.parcel.CourierDraft

/**
 * Any classId outside 0..28 falls to the else branch, which acts as a plain String setter.
 */
class InicioRouteSetterLambda(
    private val state: MutableState<Any?>,
    private val classId: Int,
)
    :
    Function1<Any?, Unit>
{
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?):
        Unit
    {
        when (classId) {
            0 -> {
                // Only the subject is kept, so the state ends up holding a String.
                val it = p1 as com.ralbedor.guard.n1.ui.Propuesta
                state.value = it.asunto
            }

            1 -> {
                val it = p1 as String
                // take(80) keeps the first 80 characters, so a 100-character input stores 80, and
                // shorter text is stored unchanged.
                state.value = it.take(80)
            }

            2 -> {
                val it = p1 as String
                state.value = it
            }

            3 -> {
                val it = p1 as String
                // Text is capped at 200 characters.
                state.value = it.take(200)
            }

            4 -> {
                val it = p1 as ParcelView
                state.value = it
            }

            5 -> {
                val it = p1 as String
                state.value = it
            }

            6 -> {
                val it = p1 as CourierDraft
                // The draft's toSaved() form is stored, not the draft itself.
                state.value = it.toSaved()
            }

            7 -> {
                val it = p1 as String
                state.value = it
            }

            8 -> {
                val it = p1 as String
                state.value = it
            }

            9 -> {
                val it = p1 as String
                state.value = it
            }

            10 -> {
                val it = p1 as String
                // Text is capped at 280 characters.
                state.value = it.take(280)
            }

            11 -> {
                val it = p1 as String
                state.value = it
            }

            12 -> {
                val it = p1 as String
                state.value = it
            }

            13 -> {
                val it = p1 as com.ralbedor.guard.n1.porter.SiteUnit
                // Only the unit's id is stored.
                state.value = it.id
            }

            14 -> {
                val it = p1 as String
                state.value = it
            }

            15 -> {
                val it = p1 as com.ralbedor.guard.n1.porter.PorterInsideRow
                state.value = it
            }

            16 -> {
                val it = p1 as com.ralbedor.guard.n1.ui.simple.InsideView
                state.value = it
            }

            17 -> {
                val it = p1 as String
                state.value = it
            }

            18 -> {
                // Here the state holds a callback that must be a (String) -> Unit; the branch
                // calls it and writes nothing.
                val it = p1 as String
                (this.state.value as (String) -> Unit)(it)
            }

            19 -> {
                val it = p1 as com.ralbedor.guard.n1.ui.EntryStep
                state.value = it
            }

            20 -> {
                val it = p1 as String
                state.value = it
            }

            21 -> {
                val it = p1 as androidx.compose.ui.unit.IntSize
                state.value = it
            }

            22 -> {
                val it = p1 as String
                // Text is capped at 4,000 characters.
                state.value =
                    it.take(
                        4_000,
                    )
            }

            23 -> {
                val it = p1 as String
                // Dictated text is merged into the current value, which must be a String because
                // null fails the cast. The merged result is then cut to 4,000 characters, so text
                // past that limit is dropped from the end.
                state.value =
                    appendDictated(
                        state.value as String,
                        it,
                    ).take(
                        4_000,
                    )
            }

            24 -> {
                val it = p1 as String
                state.value = it
            }

            25 -> {
                val it = p1 as String
                state.value = it
            }

            26 -> {
                val it = p1 as String
                state.value = it
            }

            27 -> {
                val it = p1 as String
                state.value = it
            }

            28 -> {
                val it = p1 as String
                state.value = it
            }

            else -> {
                val it = p1 as String
                state.value = it
            }
        }
    }
}
