/*
 * Compose screens for editing one household item and for showing how far an edit has synced.
 * ItemEditorPage picks its fields from editor.kind. Each branch keeps its typed text in
 * rememberSaveable state and yields parsed HouseholdFields, or null. The Guardar button passes the
 * chosen HouseholdOp with those fields to onSave, and it is enabled only when parsing worked and
 * the result differs from editor.current. FormField draws every text box and runs RUT input
 * through RutTyping and RutDots. The two notice rows share EditNoticeRow, and editWord turns a
 * PorterSyncStage into the Spanish word used by the chip and the undo row.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.porter.ChileanPlate
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.HouseholdFields
import com.ralbedor.guard.n1.porter.HouseholdForm
import com.ralbedor.guard.n1.porter.HouseholdOp
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.RutDots
import com.ralbedor.guard.n1.ui.SyncStage
import androidx.compose.runtime.remember
import com.ralbedor.guard.n1.ui.RutTyping

/**
 * Small chip that shows the editWord of a sync stage, tagged so tests can find it.
 */
@Composable
internal fun EditMark(stage: PorterSyncStage, tag: String) {
    ChipFrame(
        Modifier.testTag(tag),
        MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Text(stage.editWord(), style = MaterialTheme.typography.labelMedium)
    }
}

/** Editor page for one household item: person, vehicle, parking or label. */
@Composable
internal fun ColumnScope.ItemEditorPage(
    editor: ItemEditor,
    onSave: (Pair<HouseholdOp, HouseholdFields?>) -> Unit,
    onClose: () -> Unit,
) {
    // The system back press closes the page without saving, just like the header's back arrow.
    BackHandler(onBack = onClose)

    val kind = editor.kind
    TaskHeader(
        title = kind.title,
        shortIcon = when {
            // The add icon appears only for a new item that is not a Label; a Label always shows
            // the edit icon, matching its UpdateUnit op below.
            editor.itemId == null && kind != EditKind.Label -> R.drawable.ic_add
            else -> R.drawable.ic_edit
        },
        onBack = onClose,
    )

    // Each branch shows its fields and yields the parsed fields, or null while
    // the input can't be saved.
    val save: HouseholdFields? = when (kind) {
        EditKind.Person -> {
            val seed = editor.current as? HouseholdFields.Person
            // A new person defaults to RUT, and this page has no control to change docType, so it
            // stays what the seed had.
            val docType = seed?.docType ?: DocType.Rut
            // The seed is read only on first composition; later edits live in saveable state and
            // survive configuration changes.
            var name by rememberSaveable { mutableStateOf(seed?.fullName ?: "") }
            var id by rememberSaveable { mutableStateOf(seed?.docNumber ?: "") }
            var relation by rememberSaveable { mutableStateOf(seed?.relation ?: "") }
            var phone by rememberSaveable { mutableStateOf(seed?.phone ?: "") }
            // A blank name only shows as an error once the name was edited
            // (or when the form started with one).
            var nameTouched by rememberSaveable { mutableStateOf(name.isNotBlank()) }

            FormField(
                "Nombre",
                name,
                { name = it; nameTouched = true },
                "editar-nombre",
                valid = name.isNotBlank() || !nameTouched,
                capitalization = KeyboardCapitalization.Words,
            )
            // The document is checked through the same parser the save uses.
            val idValid = id.isBlank() || HouseholdForm.person("x", docType, id, "", "") != null
            // For a RUT, the label, the ASCII keyboard and the rut flag all switch together, which
            // sends the text through RutTyping in FormField.
            FormField(
                if (docType == DocType.Rut) "RUT" else "Documento",
                id,
                { id = it },
                "editar-documento",
                valid = idValid,
                keyboardType = if (docType == DocType.Rut) KeyboardType.Ascii else KeyboardType.Text,
                rut = docType == DocType.Rut,
            )
            FormField(
                "Relación",
                relation,
                { relation = it },
                "editar-relacion",
                valid = true,
                capitalization = KeyboardCapitalization.Sentences,
            )
            // A blank phone counts as valid; anything else must parse through HouseholdForm.phone.
            FormField(
                "Teléfono",
                phone,
                { phone = it },
                "editar-telefono",
                valid = phone.isBlank() || HouseholdForm.phone(phone) != null,
                keyboardType = KeyboardType.Phone,
            )

            // Whatever HouseholdForm.person returns becomes the save value, and null keeps Guardar
            // disabled.
            HouseholdForm.person(name, docType, id, relation, phone)
        }

        EditKind.Vehicle -> {
            val seed = editor.current as? HouseholdFields.Vehicle
            var plate by rememberSaveable { mutableStateOf(seed?.plate ?: "") }
            var make by rememberSaveable { mutableStateOf(seed?.make ?: "") }
            var model by rememberSaveable { mutableStateOf(seed?.model ?: "") }
            var color by rememberSaveable { mutableStateOf(seed?.color ?: "") }

            // The plate must fit a known format without repairs.
            val upper = plate.uppercase()
            // Only letters and digits survive uppercasing, so "ab-12 cd" becomes "AB12CD".
            val cleaned = upper.filter { it in 'A'..'Z' || it in '0'..'9' }
            // The plate passes only if some format fits it with zero repairs; a null fit or one
            // needing repairs does not count.
            val plateOk = ChileanPlate.Format.entries.any {
                ChileanPlate.fit(cleaned, it)?.repairs == 0
            }
            // Blank words become null; none may be longer than 40 characters.
            val blank = listOf(make, model, color).map { it.trim().ifEmpty { null } }
            // Because the Patente field's check uses fits, an over-long make, model or color marks
            // the plate field as invalid, while the three word fields always show as valid.
            val fits = plateOk && blank.none { word -> (word?.length ?: 0) > 40 }

            // The error is hidden while the plate is blank, but saving still depends on fits.
            FormField(
                "Patente",
                plate,
                { plate = it },
                "editar-patente",
                valid = plate.isBlank() || fits,
                capitalization = KeyboardCapitalization.Characters,
            )
            FormField("Marca", make, { make = it }, "editar-marca", valid = true, capitalization = KeyboardCapitalization.Words)
            FormField("Modelo", model, { model = it }, "editar-modelo", valid = true, capitalization = KeyboardCapitalization.Words)
            FormField("Color", color, { color = it }, "editar-color", valid = true, capitalization = KeyboardCapitalization.Sentences)

            if (fits) {
                // The plate is stored in its cleaned form, and the words keep the list order make,
                // model, color, each null when blank.
                HouseholdFields.Vehicle(cleaned, blank[0], blank[1], blank[2])
            } else {
                null
            }
        }

        // Text is trimmed, and empty text gives null, so a whitespace-only parking number can't be
        // saved.
        EditKind.Parking -> textFields(
            "Número",
            (editor.current as? HouseholdFields.Parking)?.code,
            { text -> text.trim().ifEmpty { null }?.let { HouseholdFields.Parking(it) } },
        )
        EditKind.Label -> textFields(
            "Nombre",
            (editor.current as? HouseholdFields.Label)?.label,
            { text -> text.trim().ifEmpty { null }?.let { HouseholdFields.Label(it) } },
        )
    }

    // A Label always writes UpdateUnit, even when it has an itemId; other kinds Add when itemId is
    // null and Edit otherwise.
    val wrote = when {
        editor.kind == EditKind.Label -> HouseholdOp.UpdateUnit
        editor.itemId == null -> HouseholdOp.Add
        else -> HouseholdOp.Edit
    }
    BigAction(
        "Guardar",
        R.drawable.ic_check,
        onClick = { save?.let { onSave(wrote to it) } },
        modifier = Modifier.fillMaxWidth().testTag("editar-guardar"),
        style = BigActionStyle.Primary,
        false,
        enabled = save != null && save != editor.current,
    )
    // Quitar appears only for existing non-label items and sends Remove with no fields.
    if (editor.itemId != null && editor.kind != EditKind.Label) {
        BigAction(
            "Quitar",
            R.drawable.ic_delete,
            onClick = { onSave(HouseholdOp.Remove to null) },
            modifier = Modifier.fillMaxWidth().testTag("editar-quitar"),
            style = BigActionStyle.Outline,
            false,
        )
    }
}

/**
 * One outlined text box of the editor; an invalid value is marked as an error
 * with a supporting line. RUT fields show the typed value with dots.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    valid: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    rut: Boolean = false,
) {
    copyRule({ label })
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = GuardSize.touch)
        .testTag(tag)
    // The supporting "Dato no válido" line exists only while the value is invalid; otherwise the
    // slot stays empty.
    val help: (@Composable () -> Unit)? = if (valid) null else { { Text("Dato no válido") } }
    val options = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType)
    if (rut) {
        // The RutTyping is remembered per field. The stored value goes through shown before
        // display, and each edit goes through type before reaching onChange, so the stored text
        // and the shown text can differ.
        val dots = remember { RutTyping() }
        val rutValue = dots.shown(value, true)
        OutlinedTextField(
            value = rutValue,
            onValueChange = { onChange(dots.type(it, true)) },
            modifier = modifier,
            label = { Text(label) },
            supportingText = help,
            isError = !valid,
            visualTransformation = RutDots,
            keyboardOptions = options,
            singleLine = true,
        )
    } else {
        // Plain fields pass text straight through with no reshaping.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = modifier,
            label = { Text(label) },
            supportingText = help,
            isError = !valid,
            keyboardOptions = options,
            singleLine = true,
        )
    }
}

/** A full-width notice with a sync word and one action button. */
@Composable
private fun EditNoticeRow(stage: SyncStage, word: String, tag: String, undo: Pair<String, Int>, onAction: () -> Unit) {
    // Large-shaped, low-contrast surface that fills the width and carries the row's test tag.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The word takes all remaining width, which pushes the action button to the end of the
            // row.
            Text(word, Modifier.weight(1f))
            TextButton(onClick = onAction) {
                // The pair's second value is the drawable id and its first is the button label;
                // the icon has no description because the label text carries the meaning.
                Icon(painterResource(undo.second), contentDescription = null)
                Text(undo.first)
            }
        }
    }
}

/**
 * Fixed notice for a refused edit, whose only action is Descartar.
 */
@Composable
internal fun EditRefusedRow(onDiscard: () -> Unit) = EditNoticeRow(SyncStage.Unconfirmed, "No se guardó", "ficha-no-guardado", "Descartar" to R.drawable.ic_close, onDiscard)

/**
 * The word comes from the edit's stage, so the row reads "Enviando" or "Guardado" as the stage
 * moves on.
 */
@Composable
internal fun EditUndoRow(edit: HouseholdEdit, onUndo: () -> Unit) = EditNoticeRow(edit.stage.mark(), edit.stage.editWord(), "ficha-deshacer", "Deshacer" to R.drawable.ic_undo, onUndo)

/**
 * Attention shares "No se guardó" with the refused row, so both notices read the same.
 */
internal fun PorterSyncStage.editWord(): String = when (this) {
    PorterSyncStage.Local -> "Por enviar"
    PorterSyncStage.Sending -> "Enviando"
    PorterSyncStage.Confirmed -> "Guardado"
    PorterSyncStage.Attention -> "No se guardó"
}

/** A single free-text field whose value is parsed by [build]. */
@Composable
private fun textFields(label: String, seed: String?, build: (String) -> HouseholdFields?): HouseholdFields? {
    // Like the other branches, the seed only sets the starting text.
    var value by rememberSaveable { mutableStateOf(seed ?: "") }
    // Every single-text editor shares the tag "editar-texto" and the capitalization of Characters.
    // It is never flagged invalid, so empty input only disables saving.
    FormField(label, value, { value = it }, "editar-texto", valid = true, capitalization = KeyboardCapitalization.Characters)
    return build(value)
}
