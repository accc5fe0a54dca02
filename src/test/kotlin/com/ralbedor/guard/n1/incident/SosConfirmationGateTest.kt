/*
 * SosConfirmationGate asks for a second press for the same shift within 15 s. ConfirmationRequired
 * carries the deadline, press time + 15_000 ms: a press at 1_000 gives 16_000, and a second press
 * at 15_999 confirms. A confirmation, a press at or after the deadline, or a press for another
 * shift arms the gate again, and null is a usable shift key.
 */
package com.ralbedor.guard.n1.incident

import org.junit.Assert.assertEquals
import org.junit.Test

class SosConfirmationGateTest {
    @Test
    fun secondPressForTheSameShiftWithinTheWindowConfirms() {
        val gate = SosConfirmationGate()
        assertEquals(SosConfirmationDecision.ConfirmationRequired(16_000L), gate.request(1_000L, "duty-1"))
        // 15_999 is before the 16_000 deadline, so the press confirms.
        assertEquals(SosConfirmationDecision.Confirmed, gate.request(15_999L, "duty-1"))
        // A confirmation starts the gate over.
        assertEquals(SosConfirmationDecision.ConfirmationRequired(17_000L), gate.request(2_000L, "duty-1"))
    }

    @Test
    fun aLatePressOrAnotherShiftArmsAgain() {
        val gate = SosConfirmationGate()
        gate.request(0L, null)
        // 15_000 equals the deadline set at 0, so it is too late and arms again until 30_000.
        assertEquals(SosConfirmationDecision.ConfirmationRequired(30_000L), gate.request(15_000L, null))
        // Within the window but for another shift, so it arms again until 31_000.
        assertEquals(SosConfirmationDecision.ConfirmationRequired(31_000L), gate.request(16_000L, "duty-2"))
        // The same shift 1 ms later confirms.
        assertEquals(SosConfirmationDecision.Confirmed, gate.request(16_001L, "duty-2"))
    }
}
