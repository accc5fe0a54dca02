/*
 * Each test runs MainActivity under Robolectric against a StubServer and drives it through
 * test-tagged nodes. prepareDevice starts the server and points the app at it before any launch,
 * and the server is stopped after each test. Data a test needs is seeded inside server.locked
 * before launchMain, so the app finds it on its first read. Each test clocks in and opens the
 * logbook with onDutyInLibro, then polls the server's state until the record it expects shows up.
 */
package com.ralbedor.guard.n1.ui

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralbedor.guard.n1.launchMain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.Seed
import stubserver.StubServer
import stubserver.createLogbookEntry
import stubserver.obj
import stubserver.s
import java.io.ByteArrayOutputStream
import java.time.LocalDate

/** The logbook jobs through MainActivity against the server stand-in: the LIBRO tab's days, a "Novedad" written there, and an entry's notes, edit and photos. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LibroJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    /**
     * A getter, so each use reads server.state afresh rather than keeping one snapshot.
     */
    private val st get() = server.state

    @Before fun start() = prepareDevice(server)

    @After fun stop() = server.stop()

    @Test fun aNovedadIsWrittenToTheServersLogbook() = launchMain { activity ->
        compose.onDutyInLibro()
        compose.onNodeWithTag("report-text").performTextInput("Ronda sin novedad en el sector norte")
        compose.onNodeWithTag("report-send").performClick()
        // waitForServer retries this lookup every 200 ms for up to 60 s. firstOrNull gives null
        // until the entry lands, which keeps the loop going, and the first non-null entry is
        // returned.
        val entry = waitForServer { st.logbook.values.firstOrNull { it.s("body") == "Ronda sin novedad en el sector norte" } }
        assertEquals(Seed.SITE_ID, entry.s("siteId"))
        compose.waitForText("Ronda sin novedad en el sector norte")
        // The toast follows the entry to the server.
        compose.waitForText("Reporte enviado")
        shot(activity, "libro-novedad")
    }

    @Test fun theDayChooserShowsYesterdaysEntries() {
        // Noon of the previous local day in Seed.ZONE, as an ISO instant. Noon stays inside that
        // calendar day, so the entry belongs to "ayer".
        val yesterday = LocalDate.now(Seed.ZONE).minusDays(1).atTime(12, 0).atZone(Seed.ZONE).toInstant().toString()
        // Seeded before launchMain, so the entry is already on the server when the app first loads
        // the logbook.
        server.locked { createLogbookEntry(it, Seed.GUARD_ID, Seed.SITE_ID, null, "observation", "Portón", "Portón norte quedó abierto", yesterday, emptyList(), null) }
        launchMain {
            compose.onDutyInLibro()
            compose.onNodeWithTag("dia-ayer").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Portón norte quedó abierto")
        }
    }

    @Test fun anEntryTakesANoteAndAnEditAndShowsItsPhoto() {
        // Real JPEG bytes from a 64×48 bitmap at quality 90. The media record's sizeBytes is taken
        // from jpeg.size, so the two agree.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val id = server.locked { st ->
            st.media["med-t1"] = obj("id" to "med-t1", "guardId" to Seed.GUARD_ID, "siteId" to Seed.SITE_ID, "contentType" to "image/jpeg", "sizeBytes" to jpeg.size, "status" to "stored")
            st.mediaBytes["med-t1"] = jpeg
            // The returned entry's id builds the per-entry tags used below, "libro-nota-$id" and
            // "libro-editar-$id".
            createLogbookEntry(st, Seed.GUARD_ID, Seed.SITE_ID, null, "observation", "Luz", "Luz del pasillo quemada", null, listOf("med-t1"), null).s("id")!!
        }
        launchMain { activity ->
            val vm = (activity as MainActivity).vm
            compose.onDutyInLibro()
            // Holds off until at least one node described "Foto" exists, that is, until the
            // entry's photo is on screen.
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Foto")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("libro-nota-$id").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithTag("libro-nota-texto").performTextInput("Avisado a mantención")
            compose.onNodeWithTag("libro-nota-guardar").performSemanticsAction(SemanticsActions.OnClick)
            // The note's outbox drains in WorkManager work that needs a network, which never runs here: it is sent directly.
            waitForServer {
                // The flush sits inside the poll, so a send that fails or finds nothing queued is
                // simply tried again on the next 200 ms pass.
                runBlocking(Dispatchers.IO) { vm.logbookNotes.flush(vm.accountId(), vm.api::addLogbookNote) }
                st.logbookNotes.values.firstOrNull { it.s("entryId") == id && it.s("body") == "Avisado a mantención" }
            }
            // A text left blank is refused on the logbook's status line, and the entry keeps its text.
            compose.onNodeWithTag("libro-editar-$id").performSemanticsAction(SemanticsActions.OnClick)
            // Two spaces, which make the text blank once trimmed.
            compose.onNodeWithTag("libro-editar-texto").performTextReplacement("  ")
            compose.onNodeWithTag("libro-editar-guardar").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Cuenta qué pasó")
            // The body is read under the server's lock to confirm the refused edit never reached
            // the server.
            assertEquals("Luz del pasillo quemada", server.locked { st -> st.logbook[id]?.s("body") })
            // The editor is opened again for an edit that should be accepted.
            compose.onNodeWithTag("libro-editar-$id").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithTag("libro-editar-texto").performTextReplacement("Luz del pasillo cambiada")
            compose.onNodeWithTag("libro-editar-guardar").performSemanticsAction(SemanticsActions.OnClick)
            waitForServer { st.logbook[id]?.takeIf { it.s("body") == "Luz del pasillo cambiada" } }
            compose.waitForText("Luz del pasillo cambiada")
        }
    }

    /**
     * clockIn signs in and starts the shift at the seed site. Waiting for "Nueva novedad" confirms
     * the LIBRO tab is showing before a test acts on it.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onDutyInLibro() {
        clockIn()
        onNodeWithTag("nav-libro").performClick()
        waitForText("Nueva novedad")
    }

    /** The screen as drawn, to /tmp/libro-shots/[name].png, for a look. */
    private fun shot(activity: Activity, name: String) {
        // Runs the main looper's pending work first, so the capture shows the latest state.
        shadowOf(Looper.getMainLooper()).idle()
        shot(activity.window.decorView, "libro", name)
    }
}
