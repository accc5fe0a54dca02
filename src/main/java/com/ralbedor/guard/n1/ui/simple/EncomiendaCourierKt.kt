/*
 * Builds the Compose step of a parcel form that records who delivers: company chips, a free-text
 * company for Otra, identity by ID-card scan or typed RUT and name, and a toggle for a courier who
 * would not identify. CourierStep does not hold the draft itself; it reads a CourierDraft and
 * reports each edit as a modified copy through onChange, keeping only camera visibility and the
 * scan error as local state. Past CourierSighting history orders the chips and, through
 * CourierBook.known, prefills blank fields. toSaved and courierFromSaved turn a draft into a
 * positional string list and back, so both must keep the same index order.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.material3.MaterialTheme

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.parcel.CourierBook
import com.ralbedor.guard.n1.parcel.CourierCompany
import com.ralbedor.guard.n1.parcel.CourierDraft
import com.ralbedor.guard.n1.parcel.CourierIdMethod
import com.ralbedor.guard.n1.parcel.CourierSighting
import com.ralbedor.guard.n1.porter.Rut
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.scan.DocumentShot
import com.ralbedor.guard.n1.scan.DocumentPhotoDialog
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.RutDots
import com.ralbedor.guard.n1.ui.rememberRutTyping
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource

@Composable
fun CourierStep(draft: CourierDraft, history: List<CourierSighting>, onChange: (CourierDraft) -> Unit) {
    // rememberSaveable keeps the open camera and any scan error across configuration changes,
    // while the draft itself lives with the caller.
    var showCamera by rememberSaveable { mutableStateOf(false) }
    var scanError by rememberSaveable { mutableStateOf<String?>(null) }
    val colorScheme = MaterialTheme.colorScheme

    val rut = draft.rut
    val refused = draft.refused
    // The history lookup is skipped while the courier is marked refused, so the visit count
    // further down cannot appear then.
    val known = if (refused) null else CourierBook.known(history, rut)
    val rutTyping = rememberRutTyping()

    // Fullscreen guided ID-card camera, opened from the scan button.
    if (showCamera) {
        DocumentPhotoDialog(
            DocumentCameraRequest(
                DocumentShot.IdCard,
                {},
                {
                    scanError = null
                    showCamera = false
                },
                { showCamera = false },
                { scannedRut ->
                    showCamera = false
                    scanError = null
                    // A scanned RUT always replaces the draft's RUT and marks the method as
                    // Escaneo, but it fills the name from history only when the name is blank; the
                    // company is left untouched.
                    val seen = CourierBook.known(history, scannedRut)
                    onChange(
                        draft.copy(
                            rut = scannedRut,
                            name = draft.name.ifBlank { seen?.name.orEmpty() },
                            method = CourierIdMethod.Escaneo,
                        ),
                    )
                },
                { showCamera = false },
            ),
        )
    }

    Text(
        text = "¿Quién entrega?",
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(top = GuardSpace.sm),
    )

    // Company chips, most logged in this guard's history first; Otra always last.
    val usage = history.mapNotNull { it.company }.groupingBy { it }.eachCount()
    // The sort is stable, so companies with equal counts keep their enum order. For example, with
    // three sightings for one company and one for another, the first comes before the second, and
    // companies never seen follow in declaration order. Sightings without a company are dropped by
    // mapNotNull and count for nothing.
    val companies =
        CourierCompany.entries
            .filter { it != CourierCompany.Otra }
            .sortedWith(compareByDescending<CourierCompany> { usage[it] ?: 0 })
            .plus(CourierCompany.Otra)

    val picked = draft.company
    companies.chunked(2).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the already selected chip sets the same company again; there is no way to
            // deselect it here.
            row.forEach { company ->
                ChoiceKey(
                    label = company.label,
                    selected = picked == company,
                    onClick = { onChange(draft.copy(company = company)) },
                    modifier = Modifier.weight(1f).testTag("encomienda-empresa-${company.wire}"),
                    icon = R.drawable.ic_local_shipping,
                )
            }
            // A row with one chip gets a weighted spacer, so with an odd number of companies the
            // last chip still takes half the width instead of stretching.
            repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }

    if (picked == CourierCompany.Otra) {
        // Input is cut to 80 characters. Picking another company later does not clear
        // companyOther, so the text stays in the draft and in the saved list.
        OutlinedTextField(
            value = draft.companyOther,
            onValueChange = { onChange(draft.copy(companyOther = it.take(80))) },
            modifier = Modifier.fillMaxWidth().testTag("encomienda-empresa-otra-texto"),
            label = { encomiendaLabelOtra() },
            shape = MaterialTheme.shapes.small,
            singleLine = true,
        )
    }

    // Identity: scan the carnet, or type the RUT and name below.
    if (!refused) {
        // This button only opens the camera dialog; the scanned RUT comes back through the dialog
        // callbacks above.
        BigAction(
            "Escanear carnet",
            R.drawable.ic_qr_code_scanner,
            { showCamera = true },
            Modifier.fillMaxWidth().testTag("encomienda-escanear-carnet"),
            BigActionStyle.Normal,
            false,
        )

        val err = scanError
        if (err != null) {
            Text(text = err, style = MaterialTheme.typography.bodyLarge, color = colorScheme.onSurfaceVariant)
        }

        // A blank field counts as valid, so an empty RUT is not flagged; any other text is invalid
        // when Rut.parse returns null.
        val rutValid = rut.isBlank() || Rut.parse(rut) != null

        // A changed RUT fills blank fields from the courier seen before with it.
        fun typeRut(value: TextFieldValue) {
            val typed = rutTyping.type(value, true)
            // Edits that leave the resulting RUT unchanged, such as cursor moves, send no update,
            // so the prefill below does not run again.
            if (typed != draft.rut) {
                val seen = CourierBook.known(history, typed)
                // Only empty fields are filled from the earlier sighting. A company already picked
                // is kept, and the method becomes Manual even if the RUT had been scanned before.
                onChange(
                    draft.copy(
                        company = draft.company ?: seen?.company,
                        companyOther = draft.companyOther.ifBlank { seen?.companyOther ?: "" },
                        name = draft.name.ifBlank { seen?.name ?: "" },
                        rut = typed,
                        method = CourierIdMethod.Manual,
                    ),
                )
            }
        }

        // The shown value comes from rutTyping and is then dotted by RutDots for display only, so
        // the draft keeps the undotted form.
        OutlinedTextField(
            value = rutTyping.shown(rut, true),
            onValueChange = ::typeRut,
            modifier = Modifier.fillMaxWidth().testTag("encomienda-repartidor-rut"),
            textStyle = MaterialTheme.typography.headlineSmall,
            label = { encomiendaLabelRut() },
            supportingText = {
                if (!rutValid) {
                    Text(text = "RUT inválido", color = colorScheme.error)
                }
            },
            isError = !rutValid,
            visualTransformation = RutDots,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            shape = MaterialTheme.shapes.small,
            singleLine = true,
        )

        if (known != null) {
            // Picks the singular for exactly one sighting: seen = 1 gives "Visto 1 vez", and seen
            // = 3 gives "Visto 3 veces".
            val visitas = if (known.seen == 1) "Visto 1 vez" else "Visto ${known.seen} veces"
            Text(
                text = visitas,
                style = MaterialTheme.typography.titleMedium,
                color = colorScheme.onSurfaceVariant,
            )
        }

        // The name is cut to 160 characters on every change.
        OutlinedTextField(
            value = draft.name,
            onValueChange = { onChange(draft.copy(name = it.take(160))) },
            modifier = Modifier.fillMaxWidth().testTag("encomienda-repartidor-nombre"),
            textStyle = MaterialTheme.typography.headlineSmall,
            label = { encomiendaLabelNombre() },
            shape = MaterialTheme.shapes.small,
            singleLine = true,
        )
    }

    // Turning refused on hides the identity fields but keeps rut, name and method in the draft, so
    // turning it off brings them back.
    RefusedToggle(refused) { onChange(draft.copy(refused = it)) }
}

/**
 * Full-width tappable surface that flips the refused flag and reports the new value through
 * onChange; how it looks depends only on active.
 */
@Composable
fun RefusedToggle(active: Boolean, onChange: (Boolean) -> Unit) {
    copyRule(remember { {} })
    val status = LocalGuardStatus.current
    // When active, the warning container and content colours, a thicker stroke and the warning
    // outline colour all switch together; otherwise neutral surface colours and a hairline border
    // are used.
    val container = if (active) status.warnContainer else MaterialTheme.colorScheme.surfaceContainer
    val content = if (active) status.onWarnContainer else MaterialTheme.colorScheme.onSurface
    val outline = if (active) GuardSize.stroke else GuardSize.hairline
    val outlineColor = if (active) status.warn else MaterialTheme.colorScheme.outlineVariant

    Surface(
        onClick = { onChange(!active) },
        modifier = Modifier.fillMaxWidth().heightIn(min = GuardSize.touch)
            .testTag("encomienda-no-quiso"),
        shape = MaterialTheme.shapes.small,
        color = container,
        contentColor = content,
        border = BorderStroke(outline, outlineColor),
    ) {
        encomiendaNoQuisoContent()
    }
}

// --- Draft <-> saved list ------------------------------------------

fun CourierDraft.toSaved(): List<String> =
    listOf(
        company?.wire ?: "",
        companyOther,
        name,
        rut,
        method.wire,
        refused.toString(),
    )

/**
 * Reads the indices written by toSaved. A short or empty list falls back to empty strings, a
 * company from fromWire given null, Manual and not refused. Only the exact strings "escaneo" and
 * "true" set the method and refused, so any other value at those positions gives Manual or false.
 */
fun courierFromSaved(saved: List<String>): CourierDraft =
    CourierDraft(
        company = CourierCompany.fromWire(saved.getOrNull(0)),
        companyOther = saved.getOrNull(1).orEmpty(),
        name = saved.getOrNull(2).orEmpty(),
        rut = saved.getOrNull(3).orEmpty(),
        method = if (saved.getOrNull(4) == "escaneo") CourierIdMethod.Escaneo else CourierIdMethod.Manual,
        refused = saved.getOrNull(5) == "true",
    )

/** The company field's label. */
@Composable
private fun encomiendaLabelOtra() {
    // This label is shown on the free-text field used when Otra is picked.
    Text(text = "Empresa")
}

/** The courier RUT field's label. */
@Composable
private fun encomiendaLabelRut() {
    Text(text = "RUT")
}

/** The courier name field's label. */
@Composable
private fun encomiendaLabelNombre() {
    Text(text = "Nombre")
}

/** The refused toggle's row: a warning icon and "No quiso identificarse". */
@Composable
private fun encomiendaNoQuisoContent() {
    // The row has the same minimum touch height as its surface, so the content fills the tappable
    // area.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = GuardSize.touch).padding(horizontal = GuardSpace.md),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so accessibility services read only the text beside
        // it.
        Icon(painter = painterResource(id = R.drawable.ic_warning_filled), contentDescription = null)
        Text(text = "No quiso identificarse", style = MaterialTheme.typography.titleMedium)
    }
}
