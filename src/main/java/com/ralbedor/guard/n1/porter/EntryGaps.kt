/*
 * Pure helpers for the porter gate screens, working only on their arguments and keeping no state.
 * Server DTOs and cached day visits both become PorterServerVisit, and records whose person or
 * document type has no known wire value are dropped. Local PorterEventItem lists are merged with
 * server visits into sorted day rows. The helpers also decide which entry field is missing first,
 * match a document against blocked, expected, resident and known lists, and turn plate and ID-card
 * scans into form fills. Text comparisons go through helpers that strip accents, uppercase, and
 * keep only A–Z and 0–9.
 */
package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.PorterEntryDto
import com.ralbedor.guard.n1.outbox.PorterEventItem
import java.text.Normalizer
import java.time.Instant
import java.time.OffsetDateTime

/** The gate rules shared by the porter screens: entry gaps, day rows, document lines, plates. */
object EntryGaps {
    /** Orden en que se listan las unidades. */
    val unitOrder: Comparator<HouseholdUnit> = compareBy { it.unitLabel }

    /**
     * Flattens a visit for the cache. Enums are stored as their wire strings and the authorizer is
     * split into five nullable columns. parkingSpace is not stored, so toVisit brings it back as
     * null.
     */
    fun toCached(visit: PorterServerVisit): CachedDayVisit {
      // Read once, so a null authorizer yields null in all five authorizer columns.
      val authorizer = visit.authorizer
      return CachedDayVisit(
        visit.id,
        visit.siteId,
        visit.unitId,
        visit.unitLabel,
        visit.personType.wire,
        visit.docType.wire,
        visit.docNumber,
        visit.name,
        visit.enteredAt,
        visit.exitedAt,
        visit.plate,
        visit.rejected,
        visit.voided,
        visit.closedAt,
        visit.autoClosed,
        visit.visitKind.wire,
        visit.company,
        authorizer?.name,
        authorizer?.unitLabel,
        authorizer?.method,
        authorizer?.docType,
        authorizer?.docNumber,
        visit.expectedExitAt,
      )
    }

    /** Visita del servidor, o null si el tipo de persona o de documento no se reconoce. */
    fun toDomain(dto: PorterEntryDto): PorterServerVisit? {
      // An unrecognized person or document wire value drops the whole visit instead of guessing a
      // type.
      val personType = PersonType.fromWire(dto.personType) ?: return null
      val docType = DocType.fromWire(dto.docType) ?: return null
      // Built even when every field is empty; it is kept only if parts(true) returns something.
      val authorizer =
        Authorizer(
          dto.authorizedUnitLabel,
          dto.authorizedBy,
          dto.authorizedMethod,
          dto.authorizedResidentDocType,
          dto.authorizedResidentDocNumber,
        )
      // rejected is true only for the exact outcome "rejected", and voided is true whenever
      // voidedAt is present. A blank or whitespace company becomes null, and autoClosed is true
      // only for closedReason "auto".
      return PorterServerVisit(
        dto.id,
        dto.siteId,
        dto.unitId,
        dto.unitLabel,
        personType,
        docType,
        dto.docNumber,
        dto.name,
        dto.enteredAt,
        dto.exitedAt,
        dto.vehicle?.plate,
        dto.outcome == "rejected",
        dto.voidedAt != null,
        VisitKind.fromWire(dto.visitKind),
        dto.company?.trim()?.takeIf { it.isNotEmpty() },
        authorizer.takeIf { it.parts(true).isNotEmpty() },
        dto.closedAt,
        dto.closedReason == "auto",
        dto.expectedExitAt,
        dto.parkingSpace,
      )
    }

    /** Visita guardada en caché, o null si el tipo de persona o de documento no se reconoce. */
    fun toVisit(visit: CachedDayVisit): PorterServerVisit? {
      val personType = PersonType.fromWire(visit.personType) ?: return null
      val docType = DocType.fromWire(visit.docType) ?: return null
      val authorizer =
        Authorizer(
          visit.authorizedUnitLabel,
          visit.authorizedBy,
          visit.authorizedMethod,
          visit.authorizedDocType,
          visit.authorizedDocNumber,
        )
      // The company is used as stored, without trimming again. The last argument, parkingSpace, is
      // null because the cache does not hold it.
      return PorterServerVisit(
        visit.id,
        visit.siteId,
        visit.unitId,
        visit.unitLabel,
        personType,
        docType,
        visit.docNumber,
        visit.name,
        visit.enteredAt,
        visit.exitedAt,
        visit.plate,
        visit.rejected,
        visit.voided,
        VisitKind.fromWire(visit.visitKind),
        visit.company,
        authorizer.takeIf { it.parts(true).isNotEmpty() },
        visit.closedAt,
        visit.autoClosed,
        visit.expectedExitAt,
        null,
      )
    }

    /** Las palabras de `value` partidas en tramos de dígitos y de no dígitos. */
    fun chunks(value: String): List<String> =
      words(value).flatMap { word -> Regex("\\d+|\\D+").findAll(word).map { it.value }.toList() }

    /** La última salida registrada para la visita local, si hay. */
    fun existingCheckout(events: List<PorterEventItem>, visitLocalId: String): PorterEventItem? =
      events
        .filter { it.visitLocalId == visitLocalId && it.kind == "check_out" }
        .maxByOrNull { it.createdAtEpochMs }

    /** Indica si `capturedAt` cae en `readAt` o después. */
    internal fun recent(capturedAt: String?, readAt: Instant): Boolean =
      capturedAt != null && instantOf(capturedAt) >= readAt.toEpochMilli()

    /**
     * Primer dato faltante, en el orden en que se enseña — la identidad antes que el
     * permiso: el plan solo se pregunta a alguien ya identificado.
     */
    fun first(
      docType: DocType?,
      docNumber: String,
      name: String,
      plate: String,
      authorization: EntryAuthorization?,
      expectedStay: ExpectedStay?,
    ): EntryGap? =
      when {
        // Checks run in a fixed order and the first hit wins. A blank number gives Rut or Document
        // depending on the type; for example, a blank number with a Foreign type gives Document.
        docNumber.isBlank() -> if (docType == DocType.Rut) EntryGap.Rut else EntryGap.Document
        docType == DocType.Rut && !Rut.isValid(docNumber) -> EntryGap.BadRut
        // The name is required only once an authorization exists.
        authorization != null && name.isBlank() -> EntryGap.Name
        authorization?.gap != null -> authorization.gap
        // The stay is asked for only when the authorization is not locked.
        authorization != null && !authorization.locked && expectedStay == null -> EntryGap.Stay
        // The plate is optional and checked only when typed. "ab-12" normalizes to "AB12" (four
        // characters) and passes, while "A1" fails with Plate.
        plate.isNotBlank() && normalizedPlate(plate) == null -> EntryGap.Plate
        else -> null
      }

    /**
     * Quién autorizó un permiso, o null si no hay nada que mostrar. El residente se busca
     * en las unidades locales; si no aparece, basta el nombre que quedó escrito.
     */
    fun localAuthorizer(
      event: PorterEventItem,
      units: List<HouseholdUnit>,
      appliesUnitName: Boolean,
    ): Authorizer? {
      // Searches the people of every unit and takes the first whose id matches; with no resident
      // id, no search is made.
      val resident =
        event.authorizedResidentId?.let { id ->
          units.asSequence().flatMap { it.people.asSequence() }.firstOrNull { it.id == id }
        }
      // An authorizedBy name written on the event wins over the resident's full name. The resident
      // supplies only the document fields.
      val authorizer =
        Authorizer(
          if (appliesUnitName) event.unitLabel else null,
          event.authorizedBy ?: resident?.fullName,
          event.authorizedMethod,
          resident?.docType?.wire,
          resident?.docNumber,
        )
      // Returns null when parts(true) finds nothing to show.
      return authorizer.takeIf { it.parts(true).isNotEmpty() }
    }

    /** La oferta vigente, cualquiera sea la etapa que pintar. */
    fun getOffer(undo: EntryUndo): EntryUndo.Offered? =
      when (undo) {
        is EntryUndo.Offered -> undo
        is EntryUndo.Sending -> undo.offer
        is EntryUndo.Refused -> undo.retry
        EntryUndo.Undone -> null
      }

    /** Ajusta una fila de "adentro" con el último evento local de la misma visita. */
    internal fun insideNow(items: List<PorterEventItem>, row: PorterInsideRow): PorterInsideRow {
      // An event belongs to the row by local visit id, or by server id when the row has one. The
      // newest by createdAtEpochMs is used, and with no match the row is returned unchanged.
      val event = items
        .filter { it.visitLocalId == row.visitLocalId || row.serverVisitId != null && it.serverVisitId == row.serverVisitId }
        .maxByOrNull { it.createdAtEpochMs }
        ?: return row
      val stage = PorterSyncStage.fromStorage(event.syncState)
      if (stage == PorterSyncStage.Attention) {
        // The code is taken from the text before the first ':', then from its last space-separated
        // word. For example, "HTTP 409 entry_voided: gone" gives "HTTP 409 entry_voided" and then
        // "entry_voided". When there is no space, the whole raw text is the code.
        val raw = event.lastError.orEmpty().substringBefore(':').trim()
        val code = raw.substringAfterLast(' ', raw)
        val lastError = when (code) {
          "entry_voided" -> "Entrada anulada"
          "visit_closed" -> "Visita ya cerrada"
          else -> "No se alargó"
        }
        // Attention returns early, so dueAt is left as it was.
        return row.copy(extendStage = stage, extendNote = lastError)
      }
      val parsed = VisitDeadline.parse(event.capturedAt)
      // The stay defaults to 30 minutes. A capture at 10:00 with no stay gives a local due time of
      // 10:30. If capturedAt does not parse, localDue is null and only row.dueAt counts.
      val localDue = parsed?.plusSeconds(60L * (event.stayMinutes ?: 30))
      // dueAt becomes the later of the row's and the local due time, or null if both are missing.
      // The extend stage is cleared once the event is Confirmed.
      return row.copy(dueAt = listOfNotNull(row.dueAt, localDue).maxOrNull(), extendStage = stage.takeUnless { it == PorterSyncStage.Confirmed })
    }

    /**
     * Text that does not parse becomes 0 (the epoch), so recent() is false for it whenever readAt
     * is after the epoch.
     */
    internal fun instantOf(value: String): Long = runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrDefault(0L)

    internal fun key(value: String): String {
      // NFD splits accented letters into base letter plus combining mark, and the marks are
      // removed before uppercasing. For example, "Peñalolén 12-B" gives "PENALOLEN12B" once the
      // filter below drops spaces and dashes.
      val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").uppercase()
      val count = StringBuilder()
      decomposed.forEach { if (it in 'A'..'Z' || it in '0'..'9') count.append(it) }
      return count.toString()
    }

    fun label(stay: ExpectedStay): String =
      when (stay) {
        ExpectedStay.AllDay -> "Todo el día"
        is ExpectedStay.Minutes -> when {
          // 45 gives "45 min", 120 gives "2 h" and 90 gives "1 h 30 min".
          stay.minutes < 60 -> "${stay.minutes} min"
          stay.minutes % 60 == 0 -> "${stay.minutes / 60} h"
          else -> "${stay.minutes / 60} h ${stay.minutes % 60} min"
        }
      }

    /** Hasta tres sugerencias para un RUT a medio escribir; ninguna si ya es un RUT válido. */
    fun matching(pool: List<String>, typed: String): List<String> {
      // Keeps digits and K, then drops leading zeros. For example, "012.345" gives "12345".
      val key = typed.uppercase().filter { it.isDigit() || it == 'K' }.trimStart('0')
      if (key.length < 4) return emptyList()
      // A typed value of eight or more kept characters that is already a valid RUT needs no
      // suggestions.
      if (key.length >= 8 && Rut.isValid(typed)) return emptyList()
      // This is a plain substring match against the pool strings as they are stored. The first
      // three are returned in pool order.
      return pool.filter { it.contains(key) }.take(3)
    }

    fun normalizedPlate(raw: String?): String? {
      // A null input is treated as empty. "ab-1234" gives "AB1234", and any result outside 4 to 10
      // characters gives null.
      val key = (raw ?: "").uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
      return key.takeIf { it.length in 4..10 }
    }

    fun of(docType: String, docNumber: String): DocLine {
      val typed = docNumber.trim()
      // Only the Foreign type takes this branch. An unknown wire type falls through to the RUT
      // handling below.
      if (DocType.fromWire(docType) == DocType.Foreign) return DocLine(if (typed.isEmpty()) "Documento extranjero" else "Documento extranjero $typed", false)
      // The true flag is set only for an empty non-foreign number.
      if (typed.isEmpty()) return DocLine("Sin RUT", true)
      val digits = Rut.normalize(typed)
      // The RUT is formatted only when its normalized digits match DocLine.CANONICAL; otherwise
      // the text is shown as typed.
      return DocLine(if (DocLine.CANONICAL.matches(digits)) Rut.format(digits) else typed, false)
    }

    /** Agrega o reemplaza (por id) una persona, vehículo o estacionamiento, o cambia la etiqueta. */
    fun put(unit: HouseholdUnit, id: String, fields: HouseholdFields): HouseholdUnit =
      when (fields) {
        is HouseholdFields.Person -> {
          val existing = unit.people.firstOrNull { it.id == id }
          // The existing photoEtag is carried over because the fields do not supply one.
          val person = HouseholdPerson(id, fields.fullName, fields.docType, fields.docNumber, fields.relation, existing?.photoEtag, fields.phone)
          // A new id is appended at the end, and a replaced entry keeps its position. Vehicles and
          // parkings below follow the same rule.
          val people = if (existing == null) unit.people + person else unit.people.map { if (it.id == id) person else it }
          unit.copy(people = people)
        }
        is HouseholdFields.Vehicle -> {
          val vehicle = HouseholdVehicle(id, fields.plate, fields.make, fields.model, fields.color)
          val vehicles = if (unit.vehicles.any { it.id == id }) unit.vehicles.map { if (it.id == id) vehicle else it } else unit.vehicles + vehicle
          unit.copy(vehicles = vehicles)
        }
        is HouseholdFields.Parking -> {
          val parking = HouseholdParking(id, fields.code)
          val parkings = if (unit.parkings.any { it.id == id }) unit.parkings.map { if (it.id == id) parking else it } else unit.parkings + parking
          unit.copy(parkings = parkings)
        }
        is HouseholdFields.Label -> unit.copy(unitLabel = fields.label)
      }

    /** Lee la patente de una foto: la lectura con menos reparaciones entre todas las formas conocidas. */
    fun readPlatePhoto(frame: ScanFrame): PlateReading {
      // Uppercased once so every shape matches against the same text.
      val text = frame.text.uppercase()
      val candidates = ChileanPlate.SHAPES.flatMap { shape ->
        shape.findAll(text).flatMap { match -> ChileanPlate.readings(match) }.toList()
      }
      // The fewest repairs wins, then the smaller second value of the pair. Among full ties, the
      // earliest candidate is kept.
      val best = candidates.minWithOrNull(compareBy<Pair<PlateRead, Int>>({ it.first.repairs }, { it.second }))?.first
        ?: return PlateReading(null, false)
      // A reading counts as confirmed only when it needed zero repairs.
      return PlateReading(best.plate, best.repairs == 0)
    }

    /** Quién es el documento en la puerta: bloqueado, esperado, residente, conocido o nuevo. */
    fun resolve(
      docType: DocType?,
      docNumber: String,
      visitor: KnownVisitor?,
      authorized: List<AuthorizedVisitRow>,
      blocked: List<BlockedEntry>,
      residents: List<HouseholdUnit>,
      now: Instant,
    ): GateResolution {
      // A missing type, or a number from which KnownVisitors.documentId builds no id, resolves as
      // New before any list is checked.
      if (docType == null) return GateResolution.New
      val id = KnownVisitors.documentId(docType, docNumber) ?: return GateResolution.New
      // A block takes precedence over being expected, being a resident or being known.
      BlockedMatcher.match(blocked, docType, docNumber, null, now)?.let { return GateResolution.Blocked(it) }
      authorized
        .firstOrNull { row ->
          row.state == AuthorizedVisitState.Ready &&
            row.visit.fromDesk &&
            row.visit.docNumber?.let { KnownVisitors.documentId(row.visit.docType ?: docType, it) } == id
        }
        ?.let { return GateResolution.Expected(it.visit) }
      // Units are checked in list order, and the first unit holding a matching person wins.
      for (unit in residents) {
        val person = unit.people.firstOrNull { KnownVisitors.documentId(it.docType, it.docNumber) == id }
        if (person != null) return GateResolution.Resident(unit, person)
      }
      // A stored known visitor is used only when nothing above matched.
      if (visitor != null) return GateResolution.Known(visitor)
      return GateResolution.New
    }

    internal fun resolveVisit(key: String, events: List<PorterEventItem>, serverOpen: List<PorterServerVisit>): PorterBook.VisitRef? {
      // A "server:" key refers to an open server visit. Its local id comes from any event linked
      // to that server id, and missing doc number or name become "".
      if (key.startsWith("server:")) {
        val id = key.removePrefix("server:")
        val row = serverOpen.firstOrNull { it.id == id } ?: return null
        val localId = events.firstOrNull { it.serverVisitId == id }?.visitLocalId
        return PorterBook.VisitRef(localId, id, row.personType, row.docType, row.docNumber.orEmpty(), row.name.orEmpty(), row.unitId, row.unitLabel)
      }
      // Any other key is a local visit id, resolved from its newest check_in. An unknown person
      // type falls back to Visit and an unknown doc type to Rut. With no check_in, the result is
      // null.
      val row = events.filter { it.visitLocalId == key }.filter { it.kind == "check_in" }.maxByOrNull { it.createdAtEpochMs } ?: return null
      return PorterBook.VisitRef(row.visitLocalId, row.serverVisitId, PersonType.fromWire(row.personType) ?: PersonType.Visit, DocType.fromWire(row.docType) ?: DocType.Rut, row.docNumber, row.name, row.unitId, row.unitLabel)
    }

    fun docLabel(docType: String, docNumber: String): String {
      // A known type shows its label, and an unknown one shows the raw wire string. A blank number
      // leaves the label alone.
      val key = DocType.fromWire(docType)?.label ?: docType
      return if (docNumber.isBlank()) key else "$key $docNumber"
    }

    /**
     * Filas del día para un sitio: los eventos locales de la cuenta, agrupados por visita,
     * y las visitas del servidor. Un grupo local cuya visita ya está en el servidor solo
     * aporta su salida pendiente a esa fila.
     */
    fun rows(
      mirror: List<PorterEventItem>,
      server: List<PorterServerVisit>,
      accountId: String,
      siteId: String,
      units: List<HouseholdUnit>,
      satisfactory: (PorterEventItem, PorterEventItem?) -> Boolean,
    ): List<PorterDayRow> {
      // Without a site there are no rows at all.
      if (siteId.isBlank()) return emptyList()
      val closed = server.filter { it.siteId == siteId }
      val toServer = closed.map { it.id }.toSet()
      // Maps a server visit id to the newest local check_out from a group already on the server.
      val inServer: MutableMap<String, PorterEventItem> = mutableMapOf()

      val calls = mutableListOf<PorterDayRow>()
      // A blank accountId keeps no local events, so only server rows remain.
      mirror
          .filter { accountId.isNotBlank() && it.accountId == accountId && it.siteId == siteId }
          .groupBy { it.visitLocalId }
          .forEach { (code, operations) ->
            val admission = operations.filter { it.isCheckIn }.maxByOrNull { it.createdAtEpochMs }
            // Links the group to the server through its newest check-in, or through its newest
            // check-out when the check-in has no server id.
            val stamp = admission
                ?.serverVisitId
                ?: operations.filter { it.kind == "check_out" }.maxByOrNull { it.createdAtEpochMs }?.serverVisitId
            // The group is already shown by its server row, so it adds only its latest check-out,
            // if any, and no row of its own.
            if (stamp != null && stamp in toServer) {
              operations.filter { it.kind == "check_out" }.maxByOrNull { it.createdAtEpochMs }?.let { inServer[stamp] = it }
              return@forEach
            }
            // A group with no check-in, and not linked to the server, is dropped.
            if (admission == null) return@forEach
            // A check-out is ignored for a rejected admission.
            val closure = operations.filter { it.kind == "check_out" }.maxByOrNull { it.createdAtEpochMs }?.takeUnless { admission.isRejected }
            if (!satisfactory(admission, closure)) return@forEach
            // The sync stage shown is the admission's until a check-out exists and is not yet
            // CONFIRMED. In that case the check-out's stage is shown.
            val shown = if (closure == null || closure.syncState == "CONFIRMED") admission else closure
            calls.add(PorterDayRow(code, admission.name, docLabel(admission.docType, admission.docNumber), admission.unitLabel, admission.plate, admission.capturedAt, closure?.capturedAt, if (admission.isRejected) VisitDayState.Refused else if (closure != null) VisitDayState.Left else VisitDayState.Inside, PorterSyncStage.fromStorage(shown.syncState), null, localAuthorizer(admission, units, true), admission.docType, admission.docNumber, VisitKind.fromWire(admission.visitKind), admission.company?.trim()?.takeIf { it.isNotEmpty() }))
          }
      closed.forEach { visit ->
        val outside = inServer[visit.id]?.takeUnless { visit.exitedAt != null || visit.rejected || visit.voided }
        // The exit time is the server's, falling back to the pending local check-out time.
        calls.add(PorterDayRow("server:" + visit.id, visit.name.orEmpty(), docLabel(visit.docType.wire, visit.docNumber.orEmpty()), visit.unitLabel, visit.plate, visit.enteredAt, visit.exitedAt ?: outside?.capturedAt, when {
          // Precedence is Voided, Refused, Left, AutoClosed, Closed, then Inside.
          visit.voided -> VisitDayState.Voided
          visit.rejected -> VisitDayState.Refused
          visit.exitedAt != null || outside != null -> VisitDayState.Left
          visit.closedAt != null && visit.autoClosed -> VisitDayState.AutoClosed
          visit.closedAt != null -> VisitDayState.Closed
          else -> VisitDayState.Inside
        }, outside?.let { PorterSyncStage.fromStorage(it.syncState) } ?: PorterSyncStage.Confirmed, visit.closedAt, visit.authorizer, visit.docType.wire, visit.docNumber.orEmpty(), visit.visitKind, visit.company))
      }
      // Rows are sorted newest first by sortAt; ties are broken by key, also descending.
      return calls.sortedWith(compareByDescending<PorterDayRow> { it.sortAt }.thenByDescending { it.key })
    }

    fun toFill(reading: IdCardReading): IdScanFill {
      val rut = reading.rut
      val name = reading.name
      // The message depends on which of RUT and name were read. A found RUT is always formatted,
      // and the last flag is false in every case.
      return when {
        rut != null && name != null ->
          IdScanFill(Rut.format(rut), name, "Datos leídos de la cédula. Revisa que sean correctos antes de registrar.", false)
        rut != null ->
          IdScanFill(Rut.format(rut), null, "Se leyó el RUT. No se pudo leer el nombre: escríbelo.", false)
        name != null ->
          IdScanFill(null, name, "Se leyó el nombre. No se pudo leer el RUT: escríbelo.", false)
        else ->
          IdScanFill(null, null, "No se pudo leer. Escríbelo o toma otra foto", false)
      }
    }

    fun toPlateFill(reading: PlateReading): PlateScanFill {
      val confirmed = reading.confirmed
      // Without a plate, the unreadable message is used whether or not the reading was confirmed.
      val plate = reading.plate ?: return PlateScanFill(null, "No se pudo leer. Escríbelo o toma otra foto")
      if (confirmed) {
        return PlateScanFill(plate, "Patente leída: $plate. Revisa que sea correcta antes de registrar.")
      }
      return PlateScanFill(plate, "Patente dudosa: $plate. Corrígela si no coincide.")
    }

    fun unitLine(unit: HouseholdUnit): String {
      // No parkings gives only the label. Two parkings give, for example, "Depto 101 ·
      // Estacionamientos E1, E2".
      val parking = when (unit.parkings.size) {
        0 -> null
        1 -> "Estacionamiento " + unit.parkings[0].code
        else -> "Estacionamientos " + unit.parkings.joinToString(", ") { it.code }
      }
      return listOfNotNull(unit.unitLabel, parking).joinToString(" · ")
    }

    internal fun validate(draft: PorterDraft): String? {
      val name = draft.name.trim()
      // Checks run in order and the first failing message is returned. The trimmed name must be 1
      // to 160 characters.
      if (name.isEmpty() || name.length > 160) return "El nombre es obligatorio"
      val plate = draft.plate
      if (!plate.isNullOrBlank() && normalizedPlate(plate) == null) return "La patente debe tener entre 4 y 10 letras o números"
      val reason = draft.rejectReason?.trim().orEmpty()
      // A reason is required only for rejections, and it must be 1 to 280 characters after
      // trimming.
      if (draft.outcome == PorterOutcome.Rejected && (reason.isEmpty() || reason.length > 280)) return "Escribe el motivo del rechazo"
      val documento = draft.docNumber
      // A visit with an empty RUT is accepted when it is an admitted delivery or carries a plate
      // that normalizes.
      if (documento.isEmpty() && draft.personType == PersonType.Visit && draft.docType == DocType.Rut && (draft.kind == VisitKind.Delivery && draft.outcome == PorterOutcome.Admitted || !plate.isNullOrBlank() && normalizedPlate(plate) != null)) return null
      when (draft.docType) {
        // Rut.parse returning null marks the RUT invalid. A foreign number must be 1 to 64
        // characters after trimming.
        DocType.Rut -> if (Rut.parse(documento) == null) return "El RUT no es válido"
        DocType.Foreign -> if (documento.trim().let { it.isEmpty() || it.length > 64 }) return "El documento extranjero es obligatorio"
      }
      return null
    }

    internal fun words(value: String): List<String> {
      // Uses the same accent stripping as key, but splits on every run of other characters. "San
      // José-3" gives SAN, JOSE and 3, and chunks then splits a word like "B12" into "B" and "12".
      val key = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .uppercase()
        .split(Regex("[^A-Z0-9]+"))
        .filter { it.isNotEmpty() }
      return key
    }
}
