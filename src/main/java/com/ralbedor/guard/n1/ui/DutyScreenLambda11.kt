/*
 * Multiplexes many one-argument UI callbacks in one class: the integer id fixed at construction
 * picks the branch, and each branch casts the argument and the three untyped slots to the types it
 * needs. The slot contents must therefore match the chosen id. A wrong pairing fails with a
 * ClassCastException when the callback runs, not when it is built. The secondary constructors
 * either fix the id or reorder their arguments into the primary layout. The shared MutableState is
 * the one slot with a known type, and most branches write their outcome into it. Branches 1 and 2
 * return a QrScanDisposeEffect; every other branch returns Unit.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.node.`AlignmentLines$recalculate$1`
import androidx.compose.ui.node.UiApplier
import androidx.datastore.core.`SimpleActor$1`
import androidx.startup.StartupException
import com.ralbedor.guard.n1.porter.HistoryAsk
import com.ralbedor.guard.n1.porter.HistorySpan
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.scan.QrScanDisposeEffect
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.VoiceRecorder
import com.ralbedor.guard.n1.ui.simple.GatePage
import com.ralbedor.guard.n1.ui.simple.Picking
import com.ralbedor.guard.n1.ui.simple.vehicleEntryTakePlate
import java.time.LocalDate
import java.util.concurrent.ExecutorService

class DutyScreenLambda11(
    private val classId: Int,
    private val state: MutableState<Any?>,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) : (Any?) -> Any? {

    /**
     * Always builds id 6: state receives the typed text, and the other three states fill first,
     * second and third in that order.
     */
    constructor(
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>,
        state3: MutableState<Any?>,
    ) : this(6, state, state1, state2, state3)

    /**
     * Moves first ahead of the two extra states, so first, state1 and state2 land in the first,
     * second and third slots; the caller supplies the id.
     */
    constructor(
        first: Any?,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>,
        classId: Int,
    ) : this(classId, state, first, state1, state2)

    /**
     * Same slot order as the previous constructor, but second must be a function object, as in the
     * branches that invoke it.
     */
    constructor(
        first: Any?,
        second: Function<*>,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        classId: Int,
    ) : this(classId, state, first, second, state1)

    /**
     * Always builds id 9, which reaches the else branch: first is the HistoryAsk being narrowed
     * and second is the consumer that receives the new ask.
     */
    constructor(
        second: Function1<*, *>,
        first: HistoryAsk,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
    ) : this(9, state, first, second, state1)

    /**
     * What p0 holds depends on classId: a DutyPlace, a Propuesta, a recording, lazy-list content,
     * a String, a PorterDraft or a LocalDate.
     */
    override fun invoke(p0: Any?): Any? {
        when (classId) {
            0 -> {
                val place = p0 as DutyPlace
                // The first and fourth places are handled outside the duty shell
                when (place.ordinal) {
                    0 -> (first as Function2<GatePage, Any?, Any?>).invoke(GatePage.Home, null)
                    3 -> (second as Function1<Boolean, Any?>).invoke(false)
                    else -> {
                        // Libro also bumps the counter in third, for example from 2 to 3, so the
                        // counter changes on every pick even when state already holds Libro.
                        if (place == DutyPlace.Libro) {
                            (third as ParcelableSnapshotMutableIntState).let { it.intValue = it.intValue + 1 }
                        }
                        state.value = place
                    }
                }
            }

            // Ignores p0 and builds a dispose effect from a Pair, two executors and state.
            1 -> {
                return QrScanDisposeEffect(
                    first as Pair<*, *>,
                    second as ExecutorService,
                    third as ExecutorService,
                    state,
                )
            }

            // Same effect type as branch 1, built from one executor and three states instead.
            2 -> {
                return QrScanDisposeEffect(
                    first as ExecutorService,
                    state,
                    second as MutableState<Any?>,
                    third as MutableState<Any?>,
                )
            }

            3 -> {
                // MarcarPunto marks the point and then switches to Patrol. Following or starting a
                // round calls second. TerminarTurno sets third to true. Any other variant throws.
                when (p0 as Propuesta) {
                    is Propuesta.MarcarPunto -> {
                        (first as PatrolPointActions).mark.invoke()
                        state.value = DutyPlace.Patrol
                    }

                    is Propuesta.SeguirRonda,
                    is Propuesta.IniciarRonda,
                    -> (second as Function0<*>).invoke()

                    is Propuesta.TerminarTurno -> {
                        (third as MutableState<Boolean>).value = true
                    }

                    else -> throw StartupException(false)
                }
            }

            4 -> {
                val recording = p0 as VoiceRecorder.Recording?
                state.value = false
                if (recording != null) {
                    (first as ThreadActions).sendAudio.invoke(second as ThreadRef, recording)
                    (third as Function0<*>).invoke()
                }
            }

            5 -> {
                // Appends one interval covering every element of first to the lazy list; an empty
                // list adds an interval of size zero.
                val content = p0 as LazyListIntervalContent
                val lambda1 = VisitFormLambda8(1)
                val list = first as List<*>
                val size = list.size
                // The key and content-type lambdas are built from the same list, so they line up
                // index by index with the items the composable renders.
                val function1 = `SimpleActor$1`(20, lambda1, list)
                val function2 = `AlignmentLines$recalculate$1`(20, list)
                val impl =
                    ComposableLambdaImpl(
                        -632812321,
                        ThreadPanelChatLogItems(list, second as ComposableLambdaImpl, state, third as MutableState<Any?>),
                        true,
                    )
                content.intervals.addInterval(
                    size,
                    UiApplier(
                        function1,
                        function2,
                        impl,
                    ),
                )
            }

            6 -> {
                // The typed text always replaces state and clears first. Only non-empty text also
                // resets second to "" and third to false, so erasing everything leaves those two
                // untouched.
                val s = p0 as String
                state.value = s
                (first as MutableState<String?>).value = null
                if (s.isNotEmpty()) {
                    (second as MutableState<String>).value = ""
                    (third as MutableState<Boolean>).value = false
                }
            }

            7 -> {
                val porterDraft = p0 as PorterDraft
                (first as PorteriaActions).register.invoke(porterDraft)
                state.value = null
                (second as MutableState<String?>).value = porterDraft.unitId
                (third as MutableState<Any?>).value = null
            }

            8 -> {
                // Passes p0 as the plate text with the flag fixed to false; the three states are
                // updated by that function.
                vehicleEntryTakePlate(
                    first as PorteriaUiState,
                    state,
                    second as MutableState<Any?>,
                    third as MutableState<Any?>,
                    p0 as String,
                    false,
                )
            }

            else -> {
                // Two-tap range picker. On the first tap state is null, so the date is stored as
                // an ISO string and picking moves to RangeTo. On the second tap the stored date is
                // parsed back, the pick state is reset, and the endpoints are ordered.
                p0 as LocalDate
                val str = state.value as String?
                val parse = if (str != null) LocalDate.parse(str) else null
                val state1 = third as MutableState<Any?>
                if (parse == null) {
                    state.value = p0.toString()
                    state1.value = Picking.RangeTo
                } else {
                    state.value = null
                    state1.value = Picking.None
                    // Taps in either order give the same span: picking the 10th and then the 3rd
                    // yields Range(3rd, 10th). Equal dates take the else arm and give a one-day
                    // range.
                    val range =
                        if (parse < p0) {
                            HistorySpan.Range(parse, p0)
                        } else {
                            HistorySpan.Range(p0, parse)
                        }
                    (second as Function1<HistoryAsk, Any?>).invoke((first as HistoryAsk).copy(range = range))
                }
            }
        }
        // Reached by every branch except 1 and 2, which return earlier.
        return Unit
    }
}
