/*
 * Turns one raw scanned string into either a pass admission or a switch to the entry form, and
 * drops repeats of the same code first. lastScan keeps the last code and its time across calls.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import com.ralbedor.guard.n1.porter.CedulaBarcode
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.GateCode
import com.ralbedor.guard.n1.ui.EntryStep
import com.ralbedor.guard.n1.ui.PorteriaActions

internal class PorteriaScanHandler(
    private val busy: Boolean,
    private val actions: PorteriaActions,
    private val lastScan: MutableState<Pair<String, Long>?>,
    private val counter: MutableIntState,
    private val rut: MutableState<String>,
    private val entryStep: MutableState<EntryStep>,
    private val gatePage: MutableState<GatePage>,
) : Function1<String, Unit> {
    override fun invoke(raw: String) {
        val now = android.os.SystemClock.elapsedRealtime()

        val last = lastScan.value           // local read -> smart cast works
        // A repeat is the same string within 10,000 ms on the monotonic elapsedRealtime clock; for
        // example, a last scan at 5,000 and now at 12,000 gives a gap of 7,000, which counts as a
        // repeat.
        val dup = last?.let { it.first == raw && (now - it.second) < 10_000L } ?: false

        // Refreshing the time on a repeat keeps a code that is held in front of the scanner
        // dropped until it has been gone for 10 seconds.
        if (dup) {
            lastScan.value = raw to now
        }

        // While busy, a new code returns before it is recorded, so the same code is accepted once
        // busy clears.
        if (busy || dup) return

        lastScan.value = raw to now

        when (val g = CedulaBarcode.parse(raw)
            ?.let { GateCode.IdCard(EntryGaps.toFill(it)) }
            ?: GateCode.Pass(raw)) {
            is GateCode.Pass -> actions.admitPass(g.raw)
            is GateCode.IdCard -> {
                counter.intValue += 1
                // rut receives the raw string, not the parsed barcode.
                rut.value = raw
                entryStep.value = EntryStep.Rut
                gatePage.value = GatePage.Entry
            }
        }
    }
}
