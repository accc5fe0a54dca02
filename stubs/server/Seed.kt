// Stand-in for the app's REST server, seed data: the one place that fills the in-memory state at
// start (accounts, sites with geofences, shifts around the current time, a patrol route with QR/NFC
// checkpoints, units with residents, and the few site lists the gate and duty screens read).
package stubserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO

object Seed {
    const val GUARD_ID = "grd-1"
    const val EMAIL = "guardia@example.test"
    const val PASSWORD = "turno-seguro-2024"
    const val GUARD_NAME = "Ana Soto"
    const val RELIEF_GUARD_ID = "grd-2"
    const val RELIEF_EMAIL = "relevo@example.test"
    const val RELIEF_PASSWORD = "relevo-2024"
    const val SUPERVISOR_EMAIL = "supervisor@example.test"   // role "supervisor": the app refuses it
    const val SUPERVISOR_PASSWORD = "supervisa-2024"

    const val SITE_ID = "site-1"
    const val SITE_NAME = "Edificio Los Aromos"
    const val SITE_LAT = -33.4372
    const val SITE_LNG = -70.6506
    const val SITE_RADIUS_M = 150.0
    const val OTHER_SITE_ID = "site-2"                        // exists, not assigned to the guard

    const val SHIFT_NOW_ID = "shift-now"                      // started 5 min ago; its clock-in window is open
    const val SHIFT_NEXT_ID = "shift-next"                    // tomorrow: its clock-in window is closed now
    const val SHIFT_PREV_ID = "shift-prev"
    const val ROUTE_ID = "route-1"
    const val POST_ORDER_ID = "po-1"
    const val DISPATCH_ID = "disp-1"
    const val INVITATION_QR = "scg-inv:v1:7sAxBikQanp-kQxPOW7Jj_tJFpOEJq1On_vxHQrEqBo"
    const val UNIT_ID = "unit-101"
    const val CHECKIN_ID = "chk-1"

    /** Site-local time zone: day lists, "today" and shift bands are read in it. */
    val ZONE: ZoneId = ZoneId.of("America/Santiago")

    fun checkpointQr(n: Int) = "scg-cp:v1:$ROUTE_ID:cp-$n"
    fun checkpointNfc(n: Int) = "04A1B2C3D4E5%02X".format(n)
    fun rut(body: String) = "$body-${rutCheckDigit(body)}"

    fun load(st: State) {
        val now = st.now().truncatedTo(ChronoUnit.MINUTES)
        fun at(d: Duration) = now.plus(d).toString()
        fun min(m: Long) = Duration.ofMinutes(m)

        // accounts
        st.accounts[GUARD_ID] = obj("id" to GUARD_ID, "email" to EMAIL, "password" to PASSWORD, "role" to "guard",
            "displayName" to GUARD_NAME, "siteIds" to listOf(SITE_ID))
        st.accounts[RELIEF_GUARD_ID] = obj("id" to RELIEF_GUARD_ID, "email" to RELIEF_EMAIL, "password" to RELIEF_PASSWORD,
            "role" to "guard", "displayName" to "Bruno Díaz", "siteIds" to listOf(SITE_ID))
        st.accounts["sup-1"] = obj("id" to "sup-1", "email" to SUPERVISOR_EMAIL, "password" to SUPERVISOR_PASSWORD,
            "role" to "supervisor", "displayName" to "Carla Muñoz", "siteIds" to listOf(SITE_ID, OTHER_SITE_ID))

        // sites
        st.sites[SITE_ID] = site(SITE_ID, SITE_NAME, SITE_LAT, SITE_LNG, SITE_RADIUS_M)
        st.sites[OTHER_SITE_ID] = site(OTHER_SITE_ID, "Condominio El Roble", -33.4500, -70.6000, 120.0)

        // shifts of the guard: one ended, one open now, one tomorrow
        fun shift(id: String, start: Instant, status: String = "scheduled") {
            st.shifts[id] = obj("id" to id, "guardId" to GUARD_ID, "siteId" to SITE_ID, "siteName" to SITE_NAME,
                "postId" to "post-1", "postName" to "Portería principal", "startsAt" to start.toString(),
                "endsAt" to start.plus(Duration.ofHours(8)).toString(), "status" to status,
                "clockInOpensAt" to start.minus(min(30)).toString(), "clockInClosesAt" to start.plus(Duration.ofHours(2)).toString())
        }
        val nowStart = now.minus(min(5))
        shift(SHIFT_PREV_ID, nowStart.minus(Duration.ofHours(24)))
        shift(SHIFT_NOW_ID, nowStart)
        shift(SHIFT_NEXT_ID, nowStart.plus(Duration.ofHours(24)))

        st.taskTemplates += obj("taskId" to "task-1", "siteId" to SITE_ID, "title" to "Revisar extintores",
            "instructions" to "Verificar presión y sello de los extintores de cada piso.", "dueAfterMin" to 120)
        st.taskTemplates += obj("taskId" to "task-2", "siteId" to SITE_ID, "title" to "Lectura de medidores",
            "instructions" to "Anotar la lectura de agua y luz en la bitácora.", "dueAfterMin" to 300)

        st.credentials["cred-1"] = obj("id" to "cred-1", "guardId" to GUARD_ID, "type" to "OS10", "number" to "OS10-558812",
            "issuer" to "OS10 Carabineros", "issuedOn" to now.minus(Duration.ofDays(200)).toString().take(10),
            "expiresOn" to now.plus(Duration.ofDays(530)).toString().take(10), "status" to "valid")

        // patrol route with QR/NFC checkpoints around the site, and today's rounds of the open shift
        val cps = (1..4).map { n ->
            obj("id" to "cp-$n", "name" to listOf("Acceso principal", "Sala de bombas", "Estacionamiento -1", "Azotea")[n - 1],
                "order" to n, "qrPayload" to checkpointQr(n), "nfcUid" to checkpointNfc(n),
                "lat" to SITE_LAT + 0.0002 * n, "lng" to SITE_LNG - 0.0002 * n,
                "checklist" to if (n == 2) listOf(obj("id" to "pump-ok", "label" to "Bombas sin fugas", "required" to true)) else emptyList(),
                "toleranceM" to 40.0)
        }
        st.routes[ROUTE_ID] = obj("id" to ROUTE_ID, "siteId" to SITE_ID, "name" to "Ronda perimetral", "checkpoints" to cps)
        for (h in listOf(1L, 3L, 5L)) {
            val id = st.newId("round")
            st.roundSchedules[id] = obj("scheduleId" to id, "siteId" to SITE_ID, "siteName" to SITE_NAME, "routeId" to ROUTE_ID,
                "routeName" to "Ronda perimetral", "name" to "Ronda ${h}h", "scheduledAt" to nowStart.plus(Duration.ofHours(h)).toString(),
                "status" to "pending", "shiftId" to SHIFT_NOW_ID, "assignedTo" to "shift")
        }

        for ((k, label) in listOf("intrusion" to "Intrusión", "damage" to "Daño a la propiedad",
            "noise" to "Ruidos molestos", "medical" to "Emergencia médica")) {
            st.incidentTypes += obj("id" to "it-$k", "key" to k, "label" to label, "active" to true)
        }

        st.postOrders[POST_ORDER_ID] = obj("id" to POST_ORDER_ID, "siteId" to SITE_ID, "version" to 3, "title" to "Consignas de portería",
            "body" to "1. Registrar toda visita.\n2. Rondas cada 2 horas.\n3. Encomiendas solo a residentes registrados.",
            "publishedAt" to at(Duration.ofDays(-2)))
        st.dispatches[DISPATCH_ID] = obj("id" to DISPATCH_ID, "siteId" to SITE_ID, "guardId" to GUARD_ID,
            "title" to "Alarma en estacionamiento -1", "instructions" to "Verificar el portón vehicular y reportar.",
            "status" to "assigned", "createdAt" to at(min(-5)))
        st.notices["notice-1"] = obj("id" to "notice-1", "siteId" to SITE_ID, "title" to "Corte de agua",
            "body" to "Mañana de 10:00 a 13:00 no habrá agua por mantención.", "startsAt" to at(Duration.ofHours(-2)),
            "endsAt" to at(Duration.ofDays(1)), "publishedAt" to at(Duration.ofHours(-2)))
        st.ayudaVersion = "2025-01"
        st.ayudaItems += obj("id" to "ronda-iniciar", "rol" to "guardia", "modulo" to "ronda", "pregunta" to "¿Cómo inicio una ronda?",
            "pasos" to listOf("Abre Más > Ronda.", "Elige la ronda programada.", "Escanea el primer punto."),
            "manualUrl" to "/v1/ayuda/ronda-iniciar/manual",
            "video" to obj("url" to "/v1/ayuda/ronda-iniciar/video", "duracionSegundos" to 45, "actualizado" to "2025-01-10"))
        st.ayudaItems += obj("id" to "ronda-punto-fallido", "rol" to "guardia", "modulo" to "ronda",
            "pregunta" to "¿Qué hago si un punto no se puede leer?",
            "pasos" to listOf("Toca \"No se puede leer\".", "Escribe el motivo.", "Sigue con el siguiente punto."),
            "manualUrl" to "/v1/ayuda/ronda-punto-fallido/manual")

        // gate: access points, units with residents, vehicles and parkings
        st.accessPoints["ap-1"] = obj("id" to "ap-1", "siteId" to SITE_ID, "name" to "Acceso peatonal", "active" to true)
        st.accessPoints["ap-2"] = obj("id" to "ap-2", "siteId" to SITE_ID, "name" to "Acceso vehicular", "note" to "Portón norte", "active" to true)
        st.visitorParkingSpaces = 4
        st.shiftBands += obj("name" to "Día", "start" to "08:00", "end" to "20:00")
        st.shiftBands += obj("name" to "Noche", "start" to "20:00", "end" to "08:00")

        data class P(val unit: String, val name: String, val rutBody: String, val relation: String)
        for ((id, label) in listOf(UNIT_ID to "Depto 101", "unit-102" to "Depto 102", "unit-201" to "Depto 201")) {
            st.units[id] = obj("id" to id, "siteId" to SITE_ID, "label" to label, "active" to true,
                "createdAt" to at(Duration.ofDays(-90)), "review" to "confirmed")
        }
        for (p in listOf(P(UNIT_ID, "María González", "12345678", "titular"), P(UNIT_ID, "Pedro González", "20111222", "hijo"),
            P("unit-102", "Luis Pérez", "9876543", "titular"), P("unit-201", "Rosa Vidal", "15444333", "arrendataria"))) {
            val id = st.newId("per")
            st.people[id] = obj("id" to id, "unitId" to p.unit, "fullName" to p.name, "docType" to "rut",
                "docNumber" to rut(p.rutBody), "relation" to p.relation, "phone" to "+5691234${p.rutBody.takeLast(4)}")
        }
        val photo = personPhoto()
        st.personPhotos["per-1"] = photo to "image/png"
        st.people["per-1"] = st.people.getValue("per-1").with("photoEtag" to sha256Hex(photo).take(16))
        st.vehicles["veh-1"] = obj("id" to "veh-1", "unitId" to UNIT_ID, "plate" to "KLTR21", "make" to "Toyota", "model" to "Yaris", "color" to "Gris")
        st.parkings["park-1"] = obj("id" to "park-1", "unitId" to UNIT_ID, "code" to "E-14")

        st.invitations["inv-1"] = obj("id" to "inv-1", "siteId" to SITE_ID, "unitId" to UNIT_ID, "unitLabel" to "Depto 101",
            "visitorName" to "Jorge Rojas", "docType" to "rut", "docNumber" to rut("16777888"), "source" to "resident",
            "validFrom" to at(Duration.ofHours(-1)), "validUntil" to at(Duration.ofHours(11)), "status" to "active",
            "code" to INVITATION_QR.substringAfterLast(':'), "usesLeft" to 1)
        st.blocked["blk-1"] = obj("id" to "blk-1", "siteId" to SITE_ID, "kind" to "rut", "value" to rut("11222333"),
            "name" to "Raúl Fuentes", "reason" to "Prohibición de ingreso solicitada por la administración")
        st.blocked["blk-2"] = obj("id" to "blk-2", "siteId" to SITE_ID, "kind" to "plate", "value" to "BBCL99",
            "reason" to "Vehículo con denuncia", "expiresAt" to at(Duration.ofDays(30)))
        st.checkins[CHECKIN_ID] = obj("id" to CHECKIN_ID, "siteId" to SITE_ID, "accessPointId" to "ap-1",
            "visitorName" to "Camila Torres", "unitLabelText" to "101", "docType" to "rut", "docNumber" to rut("17555666"),
            "status" to "pending", "createdAt" to now.toString())

        // two past visits so the known-visitor list is built from state
        for ((i, unit) in listOf(UNIT_ID, "unit-102").withIndex()) {
            val id = st.newId("vis")
            val entered = now.minus(Duration.ofDays(1L + i)).toString()
            st.visits[id] = obj("id" to id, "siteId" to SITE_ID, "unitId" to unit, "unitLabel" to st.unitLabel(unit),
                "personType" to "visit", "docType" to "rut", "docNumber" to rut("14222111"), "name" to "Felipe Araya",
                "guardId" to RELIEF_GUARD_ID, "enteredAt" to entered, "enteredReceivedAt" to entered, "outcome" to "admitted",
                "exitedAt" to now.minus(Duration.ofDays(1L + i)).plus(min(45)).toString(),
                "exitedReceivedAt" to now.minus(Duration.ofDays(1L + i)).plus(min(45)).toString(), "closedReason" to "exited",
                "visitKind" to "visit", "accessPointId" to "ap-1", "accessPointName" to "Acceso peatonal",
                "stayMinutes" to 60, "expectedExitAt" to now.minus(Duration.ofDays(1L + i)).plus(min(60)).toString())
        }

        // threads: Central for each guard, and one per unit
        for (g in listOf(GUARD_ID, RELIEF_GUARD_ID)) {
            st.threads["thr-guard-$g"] = obj("id" to "thr-guard-$g", "kind" to "guard", "subject" to "me", "owner" to g,
                "siteId" to SITE_ID, "label" to "Central")
        }
        for (u in st.units.values) {
            val id = "thr-unit-${u.s("id")}"
            st.threads[id] = obj("id" to id, "kind" to "unit", "subject" to u.s("id"), "siteId" to SITE_ID, "label" to u.s("label"))
        }
        st.iceServers += obj("urls" to listOf("stun:127.0.0.1:3478"))
        st.agentMe = obj("mode" to "on", "surface" to "guard", "chat" to false,
            "quickActions" to listOf(
                obj("id" to "draft_logbook", "label" to "Redactar novedad"),
                obj("id" to "shift_summary", "label" to "Resumen del turno")),
            "provider" to obj("name" to "reglas", "model" to "stub-rules-1"))
    }

    private fun site(id: String, name: String, lat: Double, lng: Double, r: Double) =
        obj("id" to id, "name" to name, "timeZone" to ZONE.id, "lat" to lat, "lng" to lng, "radiusM" to r,
            "geofence" to obj("lat" to lat, "lng" to lng, "radiusM" to r, "center" to obj("lat" to lat, "lng" to lng)))

    /** A small generated PNG (a coloured square) standing in for a resident's photo. */
    private fun personPhoto(): ByteArray {
        val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0x2E, 0x7D, 0x32); g.fillRect(0, 0, 48, 48)
        g.color = Color.WHITE; g.fillOval(14, 6, 20, 20); g.fillRect(8, 30, 32, 18)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
