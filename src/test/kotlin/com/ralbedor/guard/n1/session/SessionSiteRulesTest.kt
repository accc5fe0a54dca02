/*
 * Checks SessionSiteRules against three sites: one complete, one with a blank name and a latitude
 * of 91, and one with a zero radius. The shift ids passed to options contain a blank and a
 * duplicate.
 */
package com.ralbedor.guard.n1.session

import com.ralbedor.guard.n1.api.SiteDto
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.duty.Geofence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionSiteRulesTest {
    private val sites = listOf(
        SiteDto("a", "Torre A", -33.4372, -70.6506, 150.0),
        SiteDto("b", " ", 91.0, -70.0, 100.0),
        SiteDto("c", "Torre C", -33.0, -70.0, 0.0),
    )

    @Test fun geofenceOnlyFromACompleteValidSiteAndNamesFallBackToTheShifts() {
        val options = SessionSiteRules.options(listOf("a", "", "b", "a", "c"), sites, mapOf("b" to "Edificio B"))
        // The blank id is dropped and the repeated a appears only once, in first-seen order.
        assertEquals(listOf("a", "b", "c"), options.map { it.id })
        assertEquals(Geofence(GeoPoint(-33.4372, -70.6506), 150.0), options[0].geofence)
        // A latitude past 90 and a zero radius leave no geofence; a blank name takes the shift's.
        assertNull(options[1].geofence)
        assertNull(options[2].geofence)
        assertEquals("Edificio B", options[1].name)
    }

    @Test fun aSingleTrustedSiteWinsOverTheSelection() {
        // With a single trusted site, a wins over the selected c. With two trusted sites, the
        // selection decides, and with no selection the result is null.
        assertEquals("a", SessionSiteRules.resolve(listOf("a"), sites, "c", emptyMap())?.id)
        assertEquals("c", SessionSiteRules.resolve(listOf("a", "c"), sites, "c", emptyMap())?.id)
        assertNull(SessionSiteRules.resolve(listOf("a", "c"), sites, null, emptyMap()))
    }
}
