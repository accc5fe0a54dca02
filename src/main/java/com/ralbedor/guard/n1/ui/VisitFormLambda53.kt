/*
 * Bundles several no-argument form actions into one callable, with an integer selector set at
 * construction deciding what it does. The first secondary constructor packs a context and seven
 * states for selectors 0 to 2, which start a scan in either "id" or "plate" mode. The second fixes
 * the selector at 3 and packs an expected stay, four states, an optional number, a draft consumer
 * and the current error text. invoke() casts the generic slots back to the types its branch
 * expects, so slot order must match between each constructor and its branch.
 */
package com.ralbedor.guard.n1.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.ExpectedStay
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.ui.simple.`vehicleDraft$default`

/**
 * Shared holder for several no-argument callbacks of the visit form; [classId] picks which body runs.
 */
@Suppress("UNCHECKED_CAST")
class VisitFormLambda53 private constructor(
    val classId: Int,
    val first: Any?,
    val second: MutableState<Any?>,
    val third: MutableState<Any?>,
    val fourth: MutableState<Any?>,
    val fifth: MutableState<Any?>,
    val sixth: Any?,
    val seventh: Any?,
    val eighth: Any?,
) : () -> Unit {

    /**
     * The last three states land in slots typed Any?, so they are only cast back to MutableState
     * when invoke runs.
     */
    constructor(
        context: Context,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>,
        state3: MutableState<Any?>,
        state4: MutableState<Any?>,
        state5: MutableState<Any?>,
        state6: MutableState<Any?>,
        state7: MutableState<Any?>,
        classId: Int,
    ) : this(classId, context, state1, state2, state3, state4, state5, state6, state7)

    /**
     * Always builds selector 3, so every invoke of an instance made here falls into the else
     * branch.
     */
    constructor(
        stay: ExpectedStay,
        extra: Int?,
        onDraft: (PorterDraft) -> Unit,
        errorText: String,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>,
        state3: MutableState<Any?>,
        state4: MutableState<Any?>,
    ) : this(3, stay, state1, state2, state3, state4, extra, onDraft, errorText)

    override fun invoke() {
        when (classId) {
            0 -> `NewVisitForm$startScan`(
                first as Context,
                second,
                third,
                fourth,
                fifth,
                sixth as MutableState<Any?>,
                seventh as MutableState<Any?>,
                eighth as MutableState<Any?>,
                "id",
            )
            1 -> `NewVisitForm$startScan`(
                first as Context,
                second,
                third,
                fourth,
                fifth,
                sixth as MutableState<Any?>,
                seventh as MutableState<Any?>,
                eighth as MutableState<Any?>,
                "id",
            )
            2 -> `NewVisitForm$startScan`(
                first as Context,
                second,
                third,
                fourth,
                fifth,
                sixth as MutableState<Any?>,
                seventh as MutableState<Any?>,
                eighth as MutableState<Any?>,
                "plate",
            )
            else -> {
                // All three state values must be non-null strings; a null or other type makes the
                // cast throw before any draft is attempted.
                val value = second.value as String
                val value1 = third.value as String
                val value2 = fourth.value as String
                val extra = sixth as Int?
                val draft = `vehicleDraft$default`(value, value1, value2, first as ExpectedStay, null, extra, 48)
                // A null draft means the inputs were rejected, and only then is the error text
                // checked; any other message leaves every state unchanged.
                if (draft != null) {
                    (seventh as (PorterDraft) -> Unit).invoke(draft)
                } else if ((eighth as String?) == "Falta depto") {
                    // The missing-unit error opens the unit picker.
                    fifth.value = true
                }
            }
        }
    }
}
