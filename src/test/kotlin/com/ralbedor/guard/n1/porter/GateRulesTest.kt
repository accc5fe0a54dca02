/*
 * Unit tests for the gate's pure rules: invitation QR patterns, the ID card barcode reader, plate
 * reading from scan text, the blocked list, entry validation with its gap order, and how
 * GateController forgets visitors on disk. Most tests call the objects directly with literal
 * input. Only the last test writes files, and it does so in a temporary directory.
 */
package com.ralbedor.guard.n1.porter

import java.io.File
import java.nio.file.Files
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GateRulesTest {
    /**
     * A 43-character token ending in the URL-safe characters b, - and _.
     */
    private val token = "A".repeat(40) + "b-_"

    @Test
    fun invitationQrFormsCaptureTheSameToken() {
        // The prefixed, bare and link forms each yield the whole token as group 1; in the link the
        // token follows the # and stops before &src.
        for (raw in listOf("scg-inv:v1:$token", token, "https://guardia.example/pase/#$token&src=mail")) {
            val code = listOf(InvitationQr.PAYLOAD, InvitationQr.BARE, InvitationQr.PAGE_LINK)
                .firstNotNullOfOrNull { it.matchEntire(raw) }?.groupValues?.get(1)
            assertEquals(raw, token, code)
        }
        // A v2 prefix, a token one character shorter and a token in the query instead of the
        // fragment all fail every pattern.
        for (raw in listOf("scg-inv:v2:$token", token.drop(1), "https://guardia.example/pase?$token")) {
            assertTrue(raw, listOf(InvitationQr.PAYLOAD, InvitationQr.BARE, InvitationQr.PAGE_LINK).none { it.matches(raw) })
        }
    }

    @Test
    fun cedulaBarcodeReadsTheRunAndNameAndRefusesABadCheckDigit() {
        // The RUN parameter gives the RUT. The name is built as NOMBRES followed by APELLIDOS,
        // percent-decoded and put in title case, so P%C3%A9REZ becomes Pérez.
        val reading = CedulaBarcode.parse("https://portal.example/docstatus?RUN=12345678-5&type=CEDULA&APELLIDOS=P%C3%A9REZ%20SOTO&NOMBRES=JUAN")
        assertEquals("12345678-5", reading?.rut)
        assertEquals("Juan Pérez Soto", reading?.name)
        // A check digit of 4 where 5 is correct makes the whole reading null.
        assertNull(CedulaBarcode.parse("https://portal.example/docstatus?RUN=12345678-4&type=CEDULA"))
    }

    @Test
    fun platePhotoPrefersAnUnrepairedReadingAndFlagsARepairedOne() {
        // The second field is true when the plate text was read as is, and false when it needed
        // repair, as with the letter O read as zero in BBCL 9O.
        assertEquals(PlateReading("BBCL99", true), EntryGaps.readPlatePhoto(ScanFrame("PATENTE BB·CL 99")))
        assertEquals(PlateReading("BBCL90", false), EntryGaps.readPlatePhoto(ScanFrame("BBCL 9O")))
        assertEquals(PlateReading(null, false), EntryGaps.readPlatePhoto(ScanFrame("SIN PATENTE")))
        assertEquals("ABCD12", EntryGaps.normalizedPlate("ab-cd 12"))
        // After dashes and spaces are dropped, "ab1" is too short to count as a plate.
        assertNull(EntryGaps.normalizedPlate("ab1"))
    }

    @Test
    fun blockedListMatchesTheCanonicalRutOrPlateOfActiveEntriesOnly() {
        val now = Instant.parse("2026-01-10T12:00:00Z")
        val person = BlockedEntry("b1", BlockedKind.Rut, "12345678-5", "Ana", "amenazas", null)
        val car = BlockedEntry("b2", BlockedKind.Plate, "BBCL99", null, "choque", "2026-01-10T12:00:00Z")
        val foreign = BlockedEntry("b3", BlockedKind.Document, "AB123", null, "robo", "2026-02-01T00:00:00Z")
        val entries = listOf(person, car, foreign)
        // The dotted RUT matches the canonical 12345678-5 entry.
        assertEquals(person, BlockedMatcher.match(entries, DocType.Rut, "12.345.678-5", "BBCL99", now)?.entry)
        // Document numbers are compared after removing punctuation and upper-casing, so ab-12.3
        // matches AB123.
        assertEquals(foreign, BlockedMatcher.match(entries, DocType.Foreign, "ab-12.3", null, now)?.entry)
        // The plate entry expires exactly now.
        assertNull(BlockedMatcher.match(entries, DocType.Rut, "11111111-1", "bb-cl 99", now))
    }

    @Test
    fun entryValidationAndTheFirstGapFollowTheFormOrder() {
        val draft = PorterDraft(PersonType.Visit, DocType.Rut, "12.345.678-5", "Ana Soto", "u1")
        assertNull(EntryGaps.validate(draft))
        assertEquals("El nombre es obligatorio", EntryGaps.validate(draft.copy(name = " ")))
        assertEquals("El RUT no es válido", EntryGaps.validate(draft.copy(docNumber = "12.345.678-4")))
        // A rejected outcome needs a reason even when every other field is valid.
        assertEquals("Escribe el motivo del rechazo", EntryGaps.validate(draft.copy(outcome = PorterOutcome.Rejected)))
        // A delivery may come in without a RUT.
        assertNull(EntryGaps.validate(draft.copy(docNumber = "", kind = VisitKind.Delivery)))
        assertEquals("El documento extranjero es obligatorio", EntryGaps.validate(draft.copy(docType = DocType.Foreign, docNumber = " ")))

        val auth = EntryAuthorization("u1", residentId = "p1", method = AuthMethod.Intercom)
        // EntryGaps.first reports only the earliest missing step: the RUT, then a valid RUT, then
        // the authorization method, then the expected stay. Null means nothing is missing.
        assertEquals(EntryGap.Rut, EntryGaps.first(DocType.Rut, "", "Ana", "", auth, null))
        assertEquals(EntryGap.BadRut, EntryGaps.first(DocType.Rut, "12345678-4", "Ana", "", auth, null))
        assertEquals(EntryGap.How, EntryGaps.first(DocType.Rut, "12345678-5", "Ana", "", EntryAuthorization("u1", "p1", method = null), null))
        assertEquals(EntryGap.Stay, EntryGaps.first(DocType.Rut, "12345678-5", "Ana", "", auth, null))
        assertNull(EntryGaps.first(DocType.Rut, "12345678-5", "Ana", "", auth, ExpectedStay.AllDay))
    }

    /** Revoked access: the gate forgets its visitors and unreadable files, and keeps its access points. */
    @Test
    fun forgettingVisitorsKeepsTheAccessPointsAndDropsUnreadableFiles() {
        val dir = Files.createTempDirectory("porter").toFile()
        val gate = GateController(File(dir, "porter-gate"))
        val visit = AuthorizedVisit("inv-1", "u1", "101", "Jorge", DocType.Rut, "16777888-1", null, "2026-01-01T00:00:00Z", "2026-01-02T00:00:00Z", false)
        // write applies the lambda to the cached state for site-1 and stores the result.
        gate.write("site-1") {
            it.copy(
                accessPoints = GateController.cachedAccessPoints(listOf(AccessPoint("ap-1", "Peatonal"))),
                chosenAccessPointId = "ap-1",
                authorized = GateController.cachedAuthorized(listOf(visit)),
            )
        }
        // A second site file holding broken JSON, used to check that forgetVisitors deletes files
        // it cannot read.
        File(dir, "porter-gate/site-2.json").writeText("{not json")

        gate.forgetVisitors()

        val kept = gate.cached("site-1")
        assertEquals(listOf(AccessPoint("ap-1", "Peatonal")), kept.accessPoints)
        assertEquals("ap-1", kept.chosenAccessPointId)
        assertEquals(emptyList<AuthorizedVisit>(), kept.authorized)
        assertFalse(File(dir, "porter-gate/site-2.json").exists())
    }
}
