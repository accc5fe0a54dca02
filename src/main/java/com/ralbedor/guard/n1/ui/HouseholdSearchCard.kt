/*
 * Supplies text and icon slots for a household search card. Its field searches by plate, name, RUT
 * or unit, and a camera option reads a license plate from a photo.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit
import kotlinx.coroutines.launch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

internal val householdSearchLambda: @Composable () -> Unit = {
    Text("Buscar con foto de patente")
}

/**
 * The text tells the user that the photo is only read on the phone, and is neither sent off it nor
 * stored.
 */
internal val householdSearchCameraTextLambda: @Composable () -> Unit = {
    Text("La cámara se usa solo para tomar la foto de la patente y leerla en el teléfono. La imagen no sale del teléfono ni se guarda.")
}

internal val householdSearchHintLambda: @Composable () -> Unit = {
    Text("Buscar por patente, nombre, RUT o depto")
}

/**
 * This icon and the camera icon pass a null content description, so accessibility services treat
 * them as decorative.
 */
internal val householdSearchIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null)
}

internal val householdSearchPhotoIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_photo_camera), contentDescription = null)
}

/** A resident whose entry the card registered: the banner names them. */
class Registered(val name: String)

/**
 * The household search of the gate: the roster searched by plate, name, RUT or unit (or a plate read
 * from a photo), and "Registrar" for the entry of a resident found. A plate found registers the
 * resident with that vehicle. The roster is refreshed every minute while the screen is started.
 */
@Composable
internal fun HouseholdSearchCard(
    units: List<HouseholdUnit>,
    rosterAt: String?,
    rosterWarning: String?,
    busy: Boolean,
    onRegister: suspend (unitId: String, personId: String, vehicleId: String?) -> Boolean,
    onRefreshRoster: () -> Unit,
    photo: suspend (String, String?) -> ByteArray?,
    formError: String?,
) {
    val query = rememberSaveable { mutableStateOf("") }
    val registered = remember { mutableStateOf<Registered?>(null) }
    val refused = remember { mutableStateOf(false) }
    val scanningPlate = remember { mutableStateOf(false) }
    val plateNotice = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) { (lifecycle as? LifecycleRegistry)?.let { watchRoster(it, onRefreshRoster) } }
    val typed = EntryGaps.key(query.value)
    val words = EntryGaps.words(query.value)
    // Each hit: the unit, the person and the vehicle whose plate was searched.
    val hits = if (typed.isEmpty()) emptyList() else units.sortedWith(EntryGaps.unitOrder).flatMap { unit ->
        val vehicle = unit.vehicles.firstOrNull { EntryGaps.key(it.plate).startsWith(typed) }
        unit.people.filter { person ->
            vehicle != null || EntryGaps.key(unit.unitLabel).contains(typed) ||
                (typed.length >= 4 && EntryGaps.key(person.docNumber).startsWith(typed)) ||
                (words.isNotEmpty() && words.all { w -> EntryGaps.words(person.fullName).any { it.startsWith(w) } })
        }.map { Triple(unit, it, vehicle?.id) }
    }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("residentes-busqueda"),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
    ) {
        with(
            HouseholdSearchCardContent(
                query, scope, rosterAt, rosterWarning, formError, units, hits.map { it.second }, registered, refused, busy,
                { plateNotice.value = null; scanningPlate.value = true }, scanningPlate, plateNotice,
            ),
        ) { Content() }
        hits.forEachIndexed { i, (unit, person, vehicleId) ->
            with(
                HouseholdSearchCardPersonHit(unit, person, photo, i == 0, busy) {
                    scope.launch {
                        if (onRegister(unit.unitId, person.id, vehicleId)) registered.value = Registered(person.fullName) else refused.value = true
                    }
                },
            ) { Content() }
        }
    }
}

/** A resident found: photo, name, unit, relation and document. */
@Composable
internal fun PersonLines(unit: HouseholdUnit, person: HouseholdPerson, photo: suspend (String, String?) -> ByteArray?) {
    val image by produceState<ImageBitmap?>(null, person.id, person.photoEtag) { loadPersonPhoto(person, person.photoEtag, photo) }
    Row(horizontalArrangement = Arrangement.spacedBy(GuardSpace.md), verticalAlignment = Alignment.CenterVertically) {
        image?.let { Image(it, contentDescription = person.fullName, modifier = Modifier.size(GuardSize.iconButton)) }
        Column {
            Text(person.fullName, style = MaterialTheme.typography.titleMedium)
            Text(
                listOfNotNull(unit.unitLabel, person.relation, EntryGaps.of(person.docType.wire, person.docNumber).text).joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** "Registrar" the entry of the resident above; the first hit's is the main button. */
@Composable
internal fun RegisterButton(primary: Boolean, busy: Boolean, onRegister: () -> Unit) {
    val modifier = Modifier.testTag("residente-registrar")
    if (primary) PrimaryButton("Registrar", !busy, onRegister, modifier) else SecondaryButton("Registrar", !busy, onRegister, modifier)
}
