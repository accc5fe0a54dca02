package com.ralbedor.guard.n1.porter

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class GateStoresTest {
    private val dir: File = Files.createTempDirectory("porter").toFile()

    @Test
    fun forgettingVisitorsKeepsTheAccessPointsAndDropsUnreadableFiles() {
        val gate = GateController(File(dir, "porter-gate"))
        val visit = AuthorizedVisit("inv-1", "u1", "101", "Jorge", DocType.Rut, "16777888-1", null, "2026-01-01T00:00:00Z", "2026-01-02T00:00:00Z", false)
        gate.write("site-1") {
            it.copy(
                accessPoints = GateController.cachedAccessPoints(listOf(AccessPoint("ap-1", "Peatonal"))),
                chosenAccessPointId = "ap-1",
                authorized = GateController.cachedAuthorized(listOf(visit)),
            )
        }
        assertEquals(listOf(visit), gate.cached("site-1").authorized)
        File(dir, "porter-gate/site-2.json").writeText("{not json")

        gate.forgetVisitors()

        val kept = gate.cached("site-1")
        assertEquals(listOf(AccessPoint("ap-1", "Peatonal")), kept.accessPoints)
        assertEquals("ap-1", kept.chosenAccessPointId)
        assertEquals(emptyList<AuthorizedVisit>(), kept.authorized)
        assertFalse(File(dir, "porter-gate/site-2.json").exists())
    }

    @Test
    fun blockedAndHouseholdStoresReadBackWhatTheySaved() {
        val blocked = BlockedListStore(File(dir, "porter-blocked"))
        val entries = listOf(BlockedEntry("b1", BlockedKind.Plate, "BBCL99", null, "choque", null))
        blocked.save("site-1", BlockedListSnapshot(entries, "\"e1\"", "2026-01-01T00:00:00Z"))
        assertEquals(BlockedListSnapshot(entries, "\"e1\"", "2026-01-01T00:00:00Z"), blocked.cached("site-1"))
        assertNull(blocked.cached("site-2"))

        val household = HouseholdStore(File(dir, "porter-household"))
        val unit = HouseholdUnit(
            "u1", "101",
            listOf(HouseholdPerson("p1", "Ana Soto", DocType.Rut, "12345678-5", "hija", "e1", null)),
            listOf(HouseholdVehicle("v1", "KLTR21", "Toyota", null, null)),
            listOf(HouseholdParking("k1", "12")),
        )
        val snapshot = HouseholdSnapshot(listOf(unit), "\"r1\"", "2026-01-01T00:00:00Z", true)
        household.save("site-1", snapshot)
        assertEquals(snapshot, household.cached("site-1"))
        household.clear()
        assertNull(household.cached("site-1"))
    }
}
