/*
 * Checks Rut.parse's check digit and its canonical form, which has no dots or leading zeros, and
 * Rut.format's dotted form.
 */
package com.ralbedor.guard.n1.porter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RutTest {
    @Test
    fun parseChecksTheVerifierDigitAndGivesTheCanonicalForm() {
        assertEquals("12345678-5", Rut.parse("12.345.678-5"))
        assertEquals("12345678-5", Rut.parse("0012345678-5"))
        assertNull(Rut.parse("12.345.678-4"))
        assertNull(Rut.parse(""))
        assertEquals("12.345.678-5", Rut.format("12345678-5"))
    }

    @Test
    fun remainderOneGivesKAndRemainderZeroGivesZero() {
        // For 6, 6×2 = 12 leaves 1 mod 11, and 11−1 = 10 is written K. For 14, 4×2+1×3 = 11 leaves
        // 0, which gives the digit 0.
        assertEquals("6-K", Rut.parse("6-k"))
        assertNull(Rut.parse("6-0"))
        assertEquals("14-0", Rut.parse("14-0"))
    }
}
