/*
 * Dispatches a restart call to one of five composables, each taking five captured values. The
 * constructors scatter their arguments across the slots first to fifth in different orders, and
 * each branch gathers them back, so every constructor's arguments reach the callee in the order
 * the constructor received them. Changing a constructor's slot assignment without changing the
 * matching branch breaks the casts at recomposition.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.google.android.gms.internal.mlkit_vision_common.zzlk
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.ui.simple.ClockOutSheet

/** Restart lambda for a five-argument composable, picked by [classId]. */
class VisitFormLambda99 private constructor(
    val classId: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?
) : (Any?, Any?) -> Any? {

    /**
     * Fixes classId 3 for ClockOutSheet; otherAction is stored in third and the one-argument
     * function in fourth.
     */
    constructor(state: DutyUiState, note: HandoverNote, function: (Any?) -> Unit, action: () -> Unit, otherAction: () -> Unit, changed: Int) : this(3, state, note, otherAction, function, action)
    /**
     * Fixes classId 2 for OffDutyCentral; the text is stored first, although it is the last
     * argument.
     */
    constructor(state: DutyUiState, threadsState: ThreadsUiState, actions: ThreadActions, function: () -> Unit, text: String, changed: Int) : this(2, text, state, function, threadsState, actions)
    /**
     * Takes classId from the caller: 1 reaches DocumentViewer, which needs a ThreadRef target and
     * a ThreadActions extra, while any value outside 0 to 3 reaches zzlk.UnitChoice, which needs
     * an ArrayList target and a one-argument extra.
     */
    constructor(target: Any?, text: String, otherText: String, extra: Any?, function: Function<*>, changed: Int, classId: Int) : this(classId, text, otherText, function, target, extra)
    /**
     * Fixes classId 0; the values go into the slots in order and are read back unchanged for
     * RutOkLine.
     */
    constructor(text: String, otherText: String, list: List<Any?>, thirdText: String, fourthText: String, changed: Int) : this(0, text, otherText, list, thirdText, fourthText)

    /**
     * changed is not read; branch 3 passes 1 or 6, which is 7, and every other branch passes 1.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl;
        when (classId) {
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        RutOkLine(
                            first as String,
                            second as String,
                            third as List<*>,
                            fourth as String,
                            fifth as String,
                            composerImpl,
                            updateChangedFlags
                        );
                return Unit
            }

            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        DocumentViewer(
                    fourth as ThreadRef,
                    first as String,
                    second as String,
                    fifth as ThreadActions,
                    third as () -> Unit,
                    composerImpl,
                    updateChangedFlags
                );
                return Unit
            }

            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        OffDutyCentral(
                            second as DutyUiState,
                            fourth as ThreadsUiState,
                            fifth as ThreadActions,
                            third as () -> Unit,
                            first as String,
                            composerImpl,
                            updateChangedFlags
                        );
                return Unit
            }

            3 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1 or 6);
                        ClockOutSheet(
                            first as DutyUiState,
                            second as HandoverNote,
                            fourth as (Any?) -> Unit,
                            fifth as () -> Unit,
                            third as () -> Unit,
                            composerImpl,
                            updateChangedFlags
                        );
                return Unit
            }

            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                // fourth must be an ArrayList, not just any List, or this cast throws.
                val list = fourth as ArrayList<*>;
                val function = fifth;
                val otherFunction = third;
                        zzlk.UnitChoice(
                    list,
                    first as String,
                    second as String,
                    function as (Any?) -> Unit,
                    otherFunction as (Any?) -> Unit,
                    composerImpl,
                    updateChangedFlags
                );
                return Unit
            }
        }
    }
}
