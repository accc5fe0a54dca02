/*
 * Checks that CourierRules reports the first missing or invalid courier field in a fixed order and
 * asks for nothing when the courier refused, and that CourierBook matches sightings by canonical
 * RUT.
 */
package com.ralbedor.guard.n1.parcel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CourierRulesTest {
    @Test
    fun theFirstMissingCourierFieldIsReportedAndARefusalNeedsNone() {
        assertNull(CourierRules.error(CourierDraft(refused = true)))
        assertEquals("Elige la empresa", CourierRules.error(CourierDraft()))
        assertEquals("Escribe la empresa", CourierRules.error(CourierDraft(company = CourierCompany.Otra)))
        val named = CourierDraft(company = CourierCompany.Otra, companyOther = "Mensajería Sur", name = "Ana")
        assertEquals("Escribe el RUT", CourierRules.error(named))
        // This RUT fails the check digit; the one below, "12.345.678-5", passes.
        assertEquals("RUT inválido", CourierRules.error(named.copy(rut = "12.345.678-4")))
        assertNull(CourierRules.error(named.copy(rut = "12.345.678-5")))
    }

    @Test
    fun aKnownCourierIsTheLatestNamedSightingOfTheCanonicalRut() {
        val seen = listOf(
            CourierSighting("12345678-5", "Ana Pérez", null, null, 10L),
            CourierSighting("12345678-5", "Ana P.", CourierCompany.Otra, "Sur", 20L),
            CourierSighting("12345678-5", null, null, null, 30L),
        )
        assertEquals(
            KnownCourier("12345678-5", "Ana P.", CourierCompany.Otra, "Sur", 2),
            CourierBook.known(seen, "12.345.678-5"),
        )
        assertNull(CourierBook.known(seen, "6-K"))
        assertEquals("Sur · No quiso identificarse", CourierBook.summary("otra", "Sur", "Ana", true))
        assertEquals("Ana", CourierBook.summary(null, null, "Ana", false))
        // A blank name and an unknown company give no summary.
        assertNull(CourierBook.summary("desconocida", null, " ", false))
    }
}
