package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.CedulaBarcode
import com.ralbedor.guard.n1.porter.CedulaMrz
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.IdCardParser
import com.ralbedor.guard.n1.porter.IdCardReading
import com.ralbedor.guard.n1.porter.IdScanFill
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PhotoFlow
import com.ralbedor.guard.n1.porter.PhotoStep
import com.ralbedor.guard.n1.porter.PhotoTarget
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.porter.ScanFrame
import com.ralbedor.guard.n1.porter.VisitKind
import java.util.Locale

/**
 * Reads a photo taken for an ID card or a plate and fills the form from it.
 *
 * A result is only applied while the flow is still in [PhotoStep.Reading] with the
 * same ticket, so a read that lost the race with a newer one never touches the form.
 */
private suspend fun readPhoto(
    readStill: suspend (ByteArray, smart: Boolean) -> ScanFrame,
    jpeg: ByteArray,
    target: PhotoTarget,
    ticket: Int,
    flow: MutableState<PhotoFlow>,
    docNumber: MutableState<String?>,
    name: MutableState<String?>,
    docType: MutableState<DocType?>,
    typedFor: MutableState<String?>,
    startUnitId: String,
    startKind: VisitKind,
    plate: MutableState<String?>,
    unitId: MutableState<String?>,
    company: MutableState<String?>,
    authorizedBy: MutableState<String?>,
    authResident: MutableState<AppSummary?>,
    authMethod: MutableState<AuthMethod?>,
    kind: MutableState<VisitKind?>,
    destArea: MutableState<String?>,
    note: MutableState<String?>,
    rejecting: MutableState<Boolean>,
    rejectReason: MutableState<String>,
    stayKey: MutableState<Int>,
    autoFields: MutableState<Set<AutofillField>>,
    scanNotice: MutableState<String?>,
    photo: MutableState<OnlineIdPhoto>,
    online: Boolean,
    moveOn: MutableState<Boolean>,
    plateNotice: MutableState<String?>,
) {
    // Smart reading is requested only for ID cards. Plates are read plainly.
    val frame = readStill(jpeg, target == PhotoTarget.IdCard)

    // The read suspends, so a newer photo or a cancel may have replaced this step. Only the ticket
    // still in Reading may write to the form.
    if (flow.value.let { (it.step as? PhotoStep.Reading)?.ticket } != ticket) return

    if (target == PhotoTarget.IdCard) {
        val text = frame.text

        // Barcode on the card.
        val barcode = frame.codes.firstNotNullOfOrNull(CedulaBarcode::parse)

        // MRZ: a RUN line, optionally followed by the name line.
        val mrzLines = text.lines().map { line ->
            line.uppercase(Locale.ROOT)
                .replace("\u00ab", "<<")
                .replace('\u2039', '<')
                .filterNot { it.isWhitespace() }
        }
        var mrz: IdCardReading? = null
        for ((index, line) in mrzLines.withIndex()) {
            val runMatch = CedulaMrz.RUN_LINE.find(line, 0) ?: continue
            val digits = runMatch.groupValues[1]
            val check = runMatch.groupValues[2]
            // Digits read as the letter O are turned into zero. A line that still fails the RUT
            // check is skipped, and the search goes on.
            val run = Rut.parse(digits.replace('O', '0') + "-" + check) ?: continue
            // A name is taken only from the line right after the RUN line, and only if that whole
            // line matches.
            val nameMatch = mrzLines.getOrNull(index + 1)?.let { CedulaMrz.NAME_LINE.matchEntire(it) }
            val mrzName = nameMatch?.let {
                IdCardParser.titleCase((it.groupValues[2] + " " + it.groupValues[1]).replace('<', ' '))
            }
            mrz = IdCardReading(run, mrzName)
            break
        }

        // RUN candidates in the printed text, bare or after a label, by position.
        val runs = buildList<Pair<String, Int>> {
            for (match in IdCardParser.RUN.findAll(text)) {
                val groups = match.groupValues
                val grouped = groups[1].isNotEmpty()
                val digits = if (grouped) groups[1] + groups[2] + groups[3] else groups[5]
                val run = IdCardParser.canonicalRun(digits, groups[if (grouped) 4 else 6])
                if (run != null) add(run to match.range.first)
            }
            for (label in IdCardParser.RUN_LABEL.findAll(text)) {
                // The search starts just past the label, so the label's own text is not read as
                // the value.
                val match = IdCardParser.LABELLED_BARE.find(text, label.range.last + 1) ?: continue
                val run = IdCardParser.canonicalRun(match.groupValues[1], match.groupValues[2])
                if (run != null) add(run to match.range.first)
            }
        }.sortedBy { it.second }

        // Prefer a RUN that starts shortly after a label, else the first one.
        val textRun = if (runs.isNotEmpty()) {
            val labelEnds = IdCardParser.RUN_LABEL.findAll(text).map { it.range.last + 1 }.toList()
            (runs.firstOrNull { (_, at) -> labelEnds.any { at - it in 0 until 9 } } ?: runs.first()).first
        } else {
            null
        }

        // Name fields: a label line, with its value inline or on the following lines.
        val fields = LinkedHashMap<IdCardParser.Field, MutableList<String>>()
        val pending = ArrayDeque<IdCardParser.Field>()
        var current: IdCardParser.Field? = null
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val labelled = IdCardParser.LABEL_WORD.matchEntire(line)?.let { match ->
                val word = match.groupValues[1].uppercase(Locale.ROOT)
                    .map { IdCardParser.LETTER_FOR_DIGIT[it] ?: it }
                    .joinToString("")
                // A label word matches a field with at most one edit, after digits are mapped to
                // look-alike letters. The first field in entry order wins.
                IdCardParser.Field.entries
                    .firstOrNull { field -> field.spellings.any { editDistance(word, it) <= 1 } }
                    ?.let { it to match.groupValues[2] }
            }
            if (labelled == null) {
                // A foreign label drops waiting name labels, so its value lines are not taken as
                // names.
                if (IdCardParser.OTHER_LABEL.containsMatchIn(line)) {
                    pending.clear()
                    current = null
                    continue
                }
                val cleaned = IdCardParser.cleanName(line)
                if (cleaned == null) {
                    current = null
                    continue
                }
                // Labels still waiting for a value take the next lines first, in label order.
                // Otherwise the current field may gather up to two lines.
                val owner = pending.removeFirstOrNull()
                    ?: current?.takeIf { (fields[it]?.size ?: 0) < 2 }
                if (owner != null) {
                    fields.getOrPut(owner) { ArrayList() }.add(cleaned)
                    current = owner
                }
                continue
            }
            val field = labelled.first
            current = field
            val cleaned = IdCardParser.cleanName(labelled.second)
            if (cleaned != null) {
                fields.getOrPut(field) { ArrayList() }.add(cleaned)
            } else {
                // A label with no inline value queues for the following lines. Clearing current
                // sends those lines to the queue.
                pending.addLast(field)
                current = null
            }
        }
        // Given names come before surnames. A field under two characters is dropped, and if
        // nothing is left the name is null.
        val labelledName = listOf(IdCardParser.Field.Given, IdCardParser.Field.Surnames)
            .mapNotNull { field -> fields[field]?.joinToString(" ")?.takeIf { it.length >= 2 } }
            .joinToString(" ")
            .takeUnless { it.isBlank() }
            ?.let { IdCardParser.titleCase(it) }

        // Each value falls back on its own, in the order barcode, then MRZ, then printed text, so
        // the RUT and the name may come from different sources.
        val rut = barcode?.rut ?: mrz?.rut ?: textRun
        val fullName = barcode?.name ?: mrz?.name ?: labelledName

        val fill = when {
            rut != null && fullName != null ->
                IdScanFill(Rut.format(rut), fullName, "Datos leídos de la cédula. Revisa que sean correctos antes de registrar.", false)
            rut != null -> IdScanFill(Rut.format(rut), null, "Se leyó el RUT. No se pudo leer el nombre: escríbelo.", false)
            fullName != null -> IdScanFill(null, fullName, "Se leyó el nombre. No se pudo leer el RUT: escríbelo.", false)
            else -> IdScanFill(null, null, "No se pudo leer. Escríbelo o toma otra foto", false)
        }

        takeIdReading(docNumber, name, docType, typedFor, startUnitId, startKind, plate, unitId, company,
            authorizedBy, authResident, authMethod, kind, destArea, note, rejecting, rejectReason,
            stayKey, autoFields, fill)
        scanNotice.value = fill.notice

        // The photo is kept for the online request only when no RUT could be read.
        val existing = photo.value
        // The photo is kept only when online, at most 1,400,000 bytes, and no RUT was read.
        // lastTicket is carried over.
        val kept = if (online && jpeg.size <= 1_400_000) jpeg else null
        photo.value = OnlineIdPhoto(
            if (kept == null || rut != null) null else kept,
            null,
            existing.lastTicket,
        )

        // The read counts as a success if either the RUT or the name was read.
        flow.value = flow.value.finished(ticket, success = fill.docNumber != null || fill.name != null)
        if (fill.docNumber != null) {
            // Moving on happens only when a RUT was read, not a name alone.
            readRutMovesOn(docType, docNumber, moveOn)
        }
        return
    }

    val plateRead = EntryGaps.readPlatePhoto(frame)
    val fill = EntryGaps.toPlateFill(plateRead)

    fill.plate?.let { plate.value = it }
    plateNotice.value = fill.notice
    flow.value = flow.value.finished(ticket, success = fill.plate != null)
}

/** Levenshtein distance between [word] and [spelling]. */
private fun editDistance(word: String, spelling: String): Int {
    // Only two rows are kept. For an empty word the result is the length of spelling.
    var previous = IntArray(spelling.length + 1) { it }
    for (i in 1..word.length) {
        val row = IntArray(spelling.length + 1)
        row[0] = i
        for (j in 1..spelling.length) {
            val cost = if (word[i - 1] == spelling[j - 1]) 0 else 1
            row[j] = minOf(previous[j] + 1, minOf(row[j - 1] + 1, previous[j - 1] + cost))
        }
        previous = row
    }
    return previous[spelling.length]
}
