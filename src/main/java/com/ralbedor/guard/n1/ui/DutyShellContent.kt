/*
 * Supplies the column bodies for two screens of the duty shell. Compose calls each one with a
 * ColumnScope, a Composer and a change bitmask. DutyShellContent derives badge labels and an
 * open-tasks flag from DutyUiState and ThreadsUiState, then passes them to MasRoute together with
 * a remembered navigation callback. PorteriaContent reads the gate page, shown index and label
 * from their states, bundles thread data into PorteriaMessages and passes a remembered index
 * setter to PorteriaRoute. Both keep their callbacks in the composer's remembered slots, so the
 * same instance survives recompositions until one of its captured values changes.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.ralbedor.guard.n1.scan.OpenMoreDestination
import com.ralbedor.guard.n1.threads.ThreadSummaryUi
import com.ralbedor.guard.n1.ui.simple.GateActions
import com.ralbedor.guard.n1.ui.simple.GatePage
import com.ralbedor.guard.n1.ui.simple.IntStateSetter
import com.ralbedor.guard.n1.ui.simple.MasRoute
import com.ralbedor.guard.n1.ui.simple.MoreDestination
import com.ralbedor.guard.n1.ui.simple.PorteriaRoute
import com.ralbedor.guard.n1.ui.simple.openTaskCount
import java.time.OffsetDateTime

/**
 * Holds everything the "more" route needs. The three delegates are stored untyped and are only
 * passed through to OpenMoreDestination.
 */
class DutyShellContent(
    private val state: DutyUiState,
    private val now: java.time.OffsetDateTime,
    private val taskSheetHadContentDelegate: MutableState<*>,
    private val tasksOpenDelegate: MutableState<*>,
    private val walkRonda: () -> Unit,
    private val placeDelegate: MutableState<*>,
    private val drafts: SaveableStateHolder,
    private val openGate: (GatePage, MoreDestination?) -> Unit,
    private val onSettings: () -> Unit,
    private val threads: ThreadsUiState,
    private val runPropuesta: suspend () -> Unit,
    private val onAssistant: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        it: ColumnScope,
        modifier: Composer,
        i: Int
    ) {
        var i: Int = i
        // If the caller left the ColumnScope's change bits empty, the composer is asked and 4
        // (changed) or 2 (unchanged) is recorded, so the skip test below has a definite answer.
        if ((i and 6) == 0) {
            i = i or (if (modifier.changed(it)) 4 else 2)
        }
        // Nothing changed since the last composition: keep what is there
        if ((i and 19) == 18 && modifier.skipping) {
            modifier.skipToGroupEnd()
            return
        }
        val currentOpen = openTaskCount(state)
        // True when at least one task is open or the dispatch inbox is stale, so a stale inbox
        // flags tasks even when the open count is zero.
        val Tareas = currentOpen > 0 || state.dispatchInboxStale
        val rondaNext = nextRoundAt(state, now)
        val rondaBadgeLabel = rondaBadge(state)
        // Unread messages from the central thread plus every unit thread. For example, 2 central
        // and units with 1 and 3 give 6.
        val unreadTotal = threads.central.unread + threads.units.sumOf(ThreadSummaryUi::unread)
        // Badges for the entries of the "more" menu
        val map = mutableMapOf<MoreDestination, String>()
        map.putAll(buildMap<MoreDestination, String> {
            val openCount = openTaskCount(state)
            if (openCount > 0) {
                put(MoreDestination.TAREAS, openCount.toString())
            }
            val postOrder = state.postOrder
            if (postOrder != null && !postOrder.acked) {
                put(MoreDestination.AVISOS, "1")
            }
            val queuePending = state.queuePending
            if (queuePending > 0) {
                put(MoreDestination.POR_ENVIAR, queuePending.toString())
            }
        })
        // RONDA and MENSAJES are added after the built map. With 3 open tasks, an unacknowledged
        // post order, nothing queued, no round badge and 2 unread, the map holds TAREAS "3",
        // AVISOS "1" and MENSAJES "2".
        if (rondaBadgeLabel != null) {
            map.put(MoreDestination.RONDA, rondaBadgeLabel)
        }
        if (unreadTotal > 0) {
            map.put(MoreDestination.MENSAJES, unreadTotal.toString())
        }
        modifier.startReplaceGroup(-1224400529)
        // The navigation callback is rebuilt only when one of these seven captured values differs
        // from the last composition. The state and now values are not part of this key.
        val changed =
            (modifier.changed(taskSheetHadContentDelegate) or modifier.changed(tasksOpenDelegate) or
                modifier.changed(walkRonda) or modifier.changed(placeDelegate) or modifier.changedInstance(
                drafts
            ) or modifier.changed(openGate) or modifier.changed(onSettings))
        var its: Any? = modifier.rememberedValue()
        // Composer.Empty marks a slot that was never filled, so the first composition always
        // creates the callback.
        if (changed || its === Composer.Empty) {
            its = OpenMoreDestination(
                walkRonda,
                drafts,
                openGate,
                onSettings,
                taskSheetHadContentDelegate,
                tasksOpenDelegate,
                placeDelegate
            )
            modifier.updateRememberedValue(its)
        }
        modifier.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onGo = its as (MoreDestination) -> Unit
        // The last argument keeps the ColumnScope's change bits (mask 0xe) and adds fixed flags.
        MasRoute(
            it,
            Tareas,
            rondaNext,
            map,
            onGo,
            composableLambda(
                modifier,
                -1264650023,
                true,
                RouteSlotContent(state, now, runPropuesta, onAssistant, 0)
            ),
            modifier,
            (i and 0xe) or 0x30000
        )
    }
}

/**
 * Column body for PorteriaRoute. Its mutable states are read or wrapped here rather than received
 * as plain values.
 */
class PorteriaContent(
    private val state: DutyUiState,
    private val gateActions: GateActions,
    private val threads: ThreadsUiState,
    private val threadActions: ThreadActions,
    private val header: ComposableLambda,
    private val selectedIndex: MutableIntState,
    private val page: MutableState<GatePage>,
    private val shownIndex: MutableIntState,
    private val label: MutableState<String>,
    private val now: OffsetDateTime,
    private val runPropuesta: suspend () -> Unit,
    private val walkRonda: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        it: ColumnScope,
        composer: Composer,
        i: Int
    ) {
        var i: Int = i
        if ((i and 6) == 0) {
            i = i or (if (composer.changed(it)) 4 else 2)
        }
        // Nothing changed since the last composition: keep what is there
        if ((i and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val messages = PorteriaMessages(
            threads.units,
            threads.openUnit,
            threads.queued,
            threadActions,
            threads.notice
        )
        // Reading these state values inside this body registers the reads with the composer, so a
        // change to page, shownIndex or label recomposes this scope.
        val currentPage = page.value
        val currentIndex = shownIndex.intValue
        val currentLabel = label.value
        val slot = composableLambda(
            composer,
            1082234030,
            true,
            RouteSlotContent(state, now, runPropuesta, walkRonda, 1)
        )
        // The setter is remembered and recreated only when a different selectedIndex state object
        // is passed in, so PorteriaRoute receives a stable callback.
        composer.startReplaceGroup(5004770)
        val changed = composer.changed(selectedIndex)
        var onSelect: Any? = composer.rememberedValue()
        if (changed || onSelect === Composer.Empty) {
            onSelect = IntStateSetter(selectedIndex, 1)
            composer.updateRememberedValue(onSelect)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onSelectIndex = onSelect as (Int) -> Unit
        PorteriaRoute(
            it,
            state,
            gateActions,
            messages,
            header,
            currentPage,
            currentIndex,
            currentLabel,
            slot,
            onSelectIndex,
            composer,
            (i and 0xe) or 0x6006000
        )
    }
}
