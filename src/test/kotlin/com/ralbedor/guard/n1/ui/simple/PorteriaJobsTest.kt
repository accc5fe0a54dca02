package com.ralbedor.guard.n1.ui.simple

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import androidx.work.workDataOf
import com.ralbedor.guard.n1.launchMain
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.threads.StubSession
import com.ralbedor.guard.n1.ui.clockInAtTheGate
import com.ralbedor.guard.n1.ui.shot
import com.ralbedor.guard.n1.ui.MainActivity
import com.ralbedor.guard.n1.ui.prepareDevice
import com.ralbedor.guard.n1.ui.waitForServer
import com.ralbedor.guard.n1.ui.waitForText
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.Seed
import stubserver.StubServer
import stubserver.a
import stubserver.i
import stubserver.o
import stubserver.s

/** The gate's jobs through MainActivity against the server stand-in, on duty at the PORTERIA tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PorteriaJobsTest {
    private companion object {
        /** The QR of a cédula, with the RUN and the names. */
        val CEDULA_QR = "https://portal.sidiv.registrocivil.cl/docstatus?RUN=${Seed.rut("16777888")}&type=CEDULA&NOMBRES=JORGE&APELLIDOS=ROJAS%20D%C3%8DAZ"
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @Before fun start() = prepareDevice(server)

    @After fun stop() {
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        server.stop()
    }

    /** An empty name, a RUT with a wrong check digit and no stay are refused by the form; the valid entry reaches the server, and its row counts down the stay the server holds. */
    @Test fun visitorByRut() = atTheGate { activity ->
        tag("porteria-buscar").tap()
        tag("rut").performTextInput("123456789")
        compose.waitForText("Revisa el RUT")
        tag("dejar-entrar").performScrollTo().tap()
        compose.waitForText("El nombre es obligatorio")
        tag("nombre").performTextInput("Carla Muñoz")
        unit("Depto 102")
        tag("dejar-entrar").performScrollTo().tap()
        compose.waitForText("El RUT no es válido")
        shot(activity, "porteria-visita")
        tag("rut").performTextClearance()
        tag("rut").performTextInput(Seed.rut("12345678").replace("-", ""))
        tag("dejar-entrar").performScrollTo().tap()
        compose.waitForText("Falta tiempo")
        compose.onNode(hasText("Obligatorio")).assertIsDisplayed()
        tag("tiempo-120").performScrollTo().tap()
        tag("dejar-entrar").performScrollTo().tap()
        // the phone sends the entry itself and reads the gate again
        val visit = waitForServer { server.locked { st -> st.visits.values.firstOrNull { it.s("name") == "Carla Muñoz" } } }
        assertEquals(Seed.rut("12345678"), visit.s("docNumber"))
        assertEquals("unit-102", visit.s("unitId"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Quedan 2 h", substring = true) or hasText("Quedan 1 h", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A label no unit has, offered in the form's unit picker, opens the new-unit sheet, and asking for it reaches the server. */
    @Test fun newUnitFromTheVisitForm() = atTheGate {
        tag("porteria-buscar").tap()
        tag("sin-depto").performScrollTo().tap()
        tag("depto-buscar").performTextInput("Depto 301")
        tag("depto-nuevo").tap()
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("nueva-unidad")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Pedir depto") and hasClickAction()).tap()
        compose.waitUntil(20_000) { server.locked { st -> st.units.values.any { it.s("label") == "Depto 301" } } }
    }

    /** A shortcut's form left with the system Back leaves no trace: the search then opens a plain new visit. */
    @Test fun backFromAShortcutOpensAPlainVisit() = atTheGate { activity ->
        tag("atajo-servicio").performScrollTo().tap()
        compose.waitForText("Nuevo servicio")
        activity.runOnUiThread { activity.onBackPressed() }
        tag("porteria-buscar").performScrollTo().tap()
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("visit-form")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Nueva visita")).assertExists()
        tag("tipo-visit").assertIsSelected()
    }

    /** A visitor entered with a kind, an expected stay, a photo and to no unit (the parking tile) reaches the server with them. */
    @Test fun visitorWithKindStayAndPhoto() = atTheGate { activity ->
        useCamera(code(BarcodeFormat.QR_CODE, "foto"))
        tag("porteria-buscar").tap()
        tag("tipo-service").performScrollTo().tap()
        tag("rut").performTextInput(Seed.rut("13111222"))
        tag("nombre").performTextInput("Luis Soto")
        tag("sin-depto").performScrollTo().tap()
        tag("depto-ninguno").tap()
        tag("tiempo-60").performScrollTo().tap()
        tag("foto-visita").performScrollTo().tap()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("capture-shutter") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("capture-shutter")).tap()
        compose.waitForText("Cambiar foto")
        shot(activity, "porteria-visita-foto")
        tag("dejar-entrar").performScrollTo().tap()
        val visit = flushedVisit { it.s("name") == "Luis Soto" }
        assertEquals("service", visit.s("visitKind"))
        assertEquals(60L, java.time.Duration.between(java.time.Instant.parse(visit.s("enteredAt")), java.time.Instant.parse(visit.s("expectedExitAt"))).toMinutes())
        assertEquals(1, visit.a("attachments")?.size)
        assertEquals("parking", visit.s("destinationArea"))
    }

    /** The ID card's photo (its QR, through the camera and ML Kit stand-ins) fills the RUT and the name. */
    @Test fun idCardPhotoFillsTheForm() = atTheGate { activity ->
        useCamera(code(BarcodeFormat.QR_CODE, CEDULA_QR))
        tag("porteria-buscar").tap()
        tag("leer-cedula").tap()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("capture-shutter") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The camera is a dialog of its own window: its root is drawn.
        shot(ShadowDialog.getLatestDialog().window!!.decorView, "porteria-camara")
        compose.onNode(hasTestTag("capture-shutter")).tap()
        compose.waitForText("Datos leídos de la cédula")
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("nombre") and hasText("Jorge Rojas Díaz")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("rut") and hasText("16.777.888-", substring = true)).assertExists()
        shot(activity, "porteria-cedula-leida")
    }

    /** A cédula photographed upside down isn't read on the phone; the online reading (which turns it) fills the RUT and the name. */
    @Test fun idCardReadOnline() = atTheGate {
        val card = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888)
        Canvas(card).apply {
            drawColor(Color.WHITE)
            rotate(180f, 320f, 200f)
            val ink = Paint().apply { color = Color.BLACK; textSize = 32f; isAntiAlias = true }
            listOf("APELLIDOS", "ROJAS DIAZ", "NOMBRES", "JORGE", "RUN ${Seed.rut("16777888")}").forEachIndexed { i, line -> drawText(line, 40f, 60f + 70 * i, ink) }
        }
        useCamera(java.io.ByteArrayOutputStream().also { card.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        tag("porteria-buscar").tap()
        tag("leer-cedula").tap()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("capture-shutter") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("capture-shutter")).tap()
        compose.waitForText("No se pudo leer. Escríbelo o toma otra foto")
        tag("leer-en-linea").tap()
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Se leyeron el RUT y el nombre en línea", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("nombre") and hasText("Jorge Rojas Diaz")).assertExists()
        compose.onNode(hasTestTag("rut") and hasText("16.777.888-", substring = true)).assertExists()
    }

    /** A vehicle's entry reaches the server with its plate and the visitor parking space chosen. */
    @Test fun vehicleEntry() = atTheGate { activity ->
        tag("atajo-vehiculo").performScrollTo().tap()
        tag("vehiculo-patente").performTextInput("hjkl23")
        tag("depto-campo").performScrollTo().tap()
        tag("depto-unit-201").tap()
        tag("tiempo-60").performScrollTo().tap()
        compose.onNode(hasText("V-2") and hasClickAction()).performScrollTo().tap()
        shot(activity, "porteria-vehiculo")
        tag("vehiculo-dejar-entrar").tap()
        val visit = serverVisit(activity) { it.o("vehicle")?.s("plate") == "HJKL23" }
        assertEquals(2, visit.i("parkingSpace"))
    }

    /** The invitation's QR, as the gate's camera reads it, admits the visitor and uses the pass. */
    @Test fun invitedVisitorByQr() = atTheGate { activity ->
        useCamera(code(BarcodeFormat.QR_CODE, Seed.INVITATION_QR))
        tag("escanear").performScrollTo().tap()
        compose.waitForText("Entró Jorge Rojas")
        shot(activity, "porteria-pase")
        assertEquals("used", server.state.invitations.getValue("inv-1").s("status"))
        assertTrue(server.state.visits.values.any { it.s("name") == "Jorge Rojas" && it.s("outcome") == "admitted" })
    }

    /** The undo offered after an entry voids that visit on the server. */
    @Test fun undoEntry() = atTheGate { activity ->
        val visit = enter(activity, "Tomás Lagos")
        compose.onNode(hasText("Deshacer") and hasClickAction()).tap()
        compose.waitUntil(20_000) { server.state.visits.getValue(visit.s("id")!!).s("voidedAt") != null }
    }

    /** The undo offered after an exit takes the exit back on the server. */
    @Test fun undoCheckout() = atTheGate { activity ->
        val visit = enter(activity, "Tomás Lagos")
        val id = visit.s("id")!!
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Salió") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Salió") and hasClickAction())[0].performScrollTo().tap()
        tag("inside-confirm").tap()
        compose.waitForText("Salida de")
        serverVisit(activity) { it.s("id") == id && it.s("exitedAt") != null }
        shot(activity, "porteria-salida")
        compose.onNode(hasText("Deshacer") and hasClickAction()).tap()
        compose.waitUntil(20_000) { server.state.visits.getValue(id).let { it.s("exitedAt") == null && it.s("voidedAt") == null } }
    }

    /** A door check-in on the server shows at the gate; "Dejar entrar" accepts it there. */
    @Test fun acceptDoorCheckin() = atTheGate { activity ->
        compose.waitForText("Camila Torres")
        shot(activity, "porteria-puerta")
        tag("puerta-aceptar").performScrollTo().tap()
        compose.waitUntil(20_000) { server.state.checkins.getValue(Seed.CHECKIN_ID).s("status") == "accepted" }
        compose.waitForText("Entrada confirmada: Camila Torres")
        assertTrue(server.state.visits.values.any { it.s("name") == "Camila Torres" && it.s("unitId") == Seed.UNIT_ID })
    }

    /** Rejecting a door check-in with its reason reaches the server (the view model's own call). */
    @Test fun rejectDoorCheckin() = atTheGate {
        compose.waitForText("Camila Torres")
        compose.onNode(hasTestTag("puerta-${Seed.CHECKIN_ID}")).performScrollTo()
        compose.onNode(hasText("Rechazar") and hasClickAction()).tap()
        compose.onNode(hasSetTextAction() and hasText("Motivo")).performTextInput("Nadie contesta en el depto")
        compose.onAllNodes(hasText("Rechazar") and hasClickAction())[0].tap()
        compose.waitUntil(20_000) { server.state.checkins.getValue(Seed.CHECKIN_ID).s("status") == "rejected" }
    }

    /** The chooser lists the site's access points; the chosen one goes with the next visit. */
    @Test fun chooseAccessPoint() = atTheGate { activity ->
        compose.waitForText("Acceso vehicular · Portón norte")
        compose.onNode(hasText("Acceso peatonal")).assertExists()
        compose.onNode(hasText("Acceso vehicular · Portón norte") and hasClickAction()).tap()
        shot(activity, "porteria-inicio")
        val visit = enter(activity, "Ignacio Vera")
        assertEquals("ap-2", visit.s("accessPointId"))
    }

    /** Enters [name] (RUT 9.876.543-x, unit 101, for an hour) through the form and waits for the server's visit. */
    private fun enter(activity: Activity, name: String): JsonObject {
        tag("porteria-buscar").tap()
        tag("rut").performTextInput(Seed.rut("9876543"))
        tag("nombre").performTextInput(name)
        unit("Depto 101")
        tag("tiempo-60").performScrollTo().tap()
        tag("dejar-entrar").performScrollTo().tap()
        compose.waitForText("Entrada de Depto 101 · $name")
        return serverVisit(activity) { it.s("name") == name }
    }

    private fun unit(label: String) = compose.onNode(hasText(label) and hasClickAction()).performScrollTo().tap()

    /** Waits until the server holds a visit matching [done]; the porter outbox is sent meanwhile (its worker waits for a network). */
    private fun serverVisit(activity: Activity, done: (JsonObject) -> Boolean): JsonObject {
        val vm = (activity as MainActivity).vm
        fun find() = runCatching { server.state.visits.values.toList() }.getOrDefault(emptyList()).firstOrNull(done)
        compose.waitUntil(20_000) { find() != null || runBlocking(Dispatchers.IO) { vm.porterOutbox.flush(vm.api, vm.accountId()) }.let { false } }
        return find()!!
    }

    /** Runs the outbox worker (photos, then entries) until the server holds a visit matching [done]. */
    private fun flushedVisit(done: (JsonObject) -> Boolean): JsonObject {
        val app = ApplicationProvider.getApplicationContext<Application>()
        fun find() = runCatching { server.state.visits.values.toList() }.getOrDefault(emptyList()).firstOrNull(done)
        compose.waitUntil(30_000) {
            find() != null || runBlocking { OutboxFlushWorker(app, StubSession.params(workDataOf("apiBase" to server.baseUrl))).doWork() }.let { false }
        }
        return find()!!
    }

    /** The camera sees [png] from now on. */
    private fun useCamera(png: ByteArray) {
        val file = File.createTempFile("porteria-camera", ".png").apply { deleteOnExit(); writeBytes(png) }
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, file.path)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    /** A PNG of [payload] drawn as [format] with a white margin, as a photo of the code would be. */
    private fun code(format: BarcodeFormat, payload: String): ByteArray {
        val matrix = MultiFormatWriter().encode(payload, format, 400, 400)
        val image = BufferedImage(matrix.width + 80, matrix.height + 80, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val inside = x in 40 until 40 + matrix.width && y in 40 until 40 + matrix.height
            image.setRGB(x, y, if (inside && matrix[x - 40, y - 40]) 0x000000 else 0xffffff)
        }
        return java.io.ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun atTheGate(body: (Activity) -> Unit) = launchMain { activity ->
        compose.clockInAtTheGate()
        body(activity)
    }

    private fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag, useUnmergedTree = true)

    /** Clicks through the node's own action: on this small screen the dock covers the page's lower rows. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** The screen as drawn, under /tmp, to look at once. */
    private fun shot(activity: Activity, name: String) {
        compose.waitForIdle()
        shot(activity.window.decorView, name)
    }

    private fun shot(root: View, name: String) = shot(root, "porteria", name)
}
