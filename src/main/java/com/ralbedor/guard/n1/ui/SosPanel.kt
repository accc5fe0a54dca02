/*
 * The SOS panel: hold to arm, the confirm countdown, the state of the last SOS with Central's
 * reply, the details to add and the call to Central.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.simple.BigAction
import com.ralbedor.guard.n1.ui.simple.BigActionStyle
import com.ralbedor.guard.n1.ui.simple.DockAction
import com.ralbedor.guard.n1.ui.simple.PageDock
import com.ralbedor.guard.n1.ui.simple.SosRing
import com.ralbedor.guard.n1.ui.simple.StatusChip
import com.ralbedor.guard.n1.ui.simple.StatusGlyph
import com.ralbedor.guard.n1.ui.simple.TaskHeader
import java.time.Instant
import kotlin.math.ceil


// Refreshes `now` every 250 ms while confirming and stops once the deadline
// has passed.
private suspend fun tickSosSecondsLeft(
    step: SosStep.Confirming,
    now: MutableLongState,
) {
    while (true) {
        now.longValue = System.currentTimeMillis()
        // Checked after storing now, so the final value reaches the deadline.
        if (now.longValue >= step.deadlineEpochMs) return
        delay(250)
    }
}

/**
 * Height for the urgent actions: the confirm button, and the call button when it uses the Danger
 * style.
 */
val SosTap = 88.dp

/** Seconds the guard has to confirm an armed SOS (the expired notice says 15 s). */
private const val CONFIRM_SECONDS = 15

@Composable
fun Details(state: DutyUiState, actions: SosActions) {
  // Keyed on sosSent, so the draft resets when that value changes and otherwise survives
  // recreation.
  var text by rememberSaveable(state.sosSent) {
    mutableStateOf("")
  }
  val details = state.sos.details
  // Runs on every change of details: any state other than None (Sending, Queued, Sent or Failed)
  // empties the field, so sent text is not offered again.
  LaunchedEffect(details) {
    if (details != SosDetails.None) text = ""
  }
  // Dictation replaces the whole draft instead of appending, and restarts with the same key as the
  // draft.
  val controller = rememberDictation(state.sosSent) {
    text = it
  }
  OutlinedTextField(
    text,
    { text = it },
    Modifier.fillMaxWidth(),
    label = { Text("Detalles") },
    minLines = 2,
    trailingIcon = controller.trailingMic("sos-details-mic"),
  )
  // Blank or whitespace-only text shows no send button. It stays disabled while Sending, so one
  // draft is not submitted twice.
  if (text.isNotBlank()) {
    BigAction(
      "Enviar",
      R.drawable.ic_send,
      { actions.sendDetails(text) },
      Modifier.fillMaxWidth(),
      enabled = details != SosDetails.Sending,
    )
  }
}

/** The SOS panel: hold to start, confirm during a countdown, then follow the
 *  delivery of the last SOS and its details. */
@Composable
fun ColumnScope.SosPanel(
  state: DutyUiState,
  actions: SosActions,
  location: String,
  staleLocation: Boolean,
  onClose: () -> Unit,
) {
  val sos = state.sos
  val last = sos.last
  TaskHeader("SOS", R.drawable.ic_e911_emergency_filled, onClose)
  val step = sos.step
  val centralPhone = state.centralPhone
  // Confirming returns early, so the last SOS status and details are hidden until the countdown
  // ends or is cancelled.
  if (step is SosStep.Confirming) {
    if (staleLocation) Hint("Sin señal: queda en cola para la central", R.drawable.ic_cloud_off)
    ConfirmStep(step, state.busy, actions, location)
    CallCentral(centralPhone, actions, BigActionStyle.Normal)
    PageDock(DockAction(R.drawable.ic_close, "Cancelar", "sos-cancel", null, actions.cancel))
    return
  }
  if (last != null) {
    val zone = ChileTime.ZONE
    // Precedence: closed beats acknowledged, and both beat the local delivery state.
    val status: SosStatus =
      last.central?.closed?.let {
        val hour = Instant.ofEpochMilli(it.atEpochMs).atZone(zone).format(GuardSosText.HOURS)
        SosStatus(
          StatusGlyph.DoubleCheck,
          "SOS cerrado",
          "La central cerró tu SOS · ${listOfNotNull(it.by, hour).joinToString(" · ")}",
        )
      } ?: last.central?.acknowledged?.let {
        val hour = Instant.ofEpochMilli(it.atEpochMs).atZone(zone).format(GuardSosText.HOURS)
        val stamp = Instant.ofEpochMilli(it.atEpochMs).atZone(zone).format(GuardSosText.HOURS)
        SosStatus(
          StatusGlyph.DoubleCheck,
          "Central recibió · $hour",
          "La central recibió tu SOS · ${listOfNotNull(it.by, stamp).joinToString(" · ")}",
        )
      } ?: when (last.delivery) {
        SosDelivery.Sending,
        -> SosStatus(StatusGlyph.Clock, "Enviando SOS", "Enviando el SOS, sin respuesta del servidor.")
        SosDelivery.Received,
        SosDelivery.DeliveredFromQueue,
        -> SosStatus(
          StatusGlyph.Check,
          "SOS enviado",
          "El servidor recibió tu SOS. La central aún no lo marca como recibido. Si es urgente, llama.",
        )
        SosDelivery.Queued,
        -> SosStatus(
          StatusGlyph.Clock,
          "SOS en cola",
          "SOS en cola en el teléfono. Sin conexión no llega a la central. Si es urgente, llama.",
        )
        SosDelivery.Refused,
        -> SosStatus(
          StatusGlyph.Alert,
          "SOS rechazado",
          "El servidor no aceptó el SOS. Queda guardado en el teléfono. Llama a la central.",
        )
        SosDelivery.NotSaved,
        -> SosStatus(
          StatusGlyph.Alert,
          "SOS no enviado",
          "No se pudo enviar ni guardar el SOS. Llama a la central.",
        )
      }
    SosStatusChip(status)
    // last is non-null here, so this holds for every delivery except Sending. The call button then
    // turns Danger and grows to SosTap, because the central has not confirmed.
    val fail = sos.last?.delivery in setOf(
      SosDelivery.Queued,
      SosDelivery.NotSaved,
      SosDelivery.Refused,
      SosDelivery.Received,
      SosDelivery.DeliveredFromQueue,
    )
    CallCentral(centralPhone, actions, if (fail) BigActionStyle.Danger else BigActionStyle.Normal)
    // Details can be added while the SOS is received or queued and the
    // central has not closed it.
    if (sos.last?.delivery in setOf(SosDelivery.Received, SosDelivery.Queued, SosDelivery.DeliveredFromQueue) &&
      sos.last?.central?.closed == null
    ) {
      Details(state, actions)
    }
    val detailsStatus: SosStatus? =
      when (val details = sos.details) {
        SosDetails.None -> null
        SosDetails.Sending -> SosStatus(
          StatusGlyph.Clock,
          "Enviando detalles",
          "Guardando los detalles en el teléfono.",
        )
        is SosDetails.Queued -> SosStatus(
          StatusGlyph.Clock,
          "Detalles en cola",
          "Detalles en cola en el teléfono, sin confirmar. Se envían solos después del SOS.",
        )
        is SosDetails.Sent -> SosStatus(
          StatusGlyph.Check,
          "Detalles enviados",
          "El servidor agregó los detalles a tu SOS.",
        )
        is SosDetails.Failed -> SosStatus(
          StatusGlyph.Alert,
          details.message,
          details.message + ". Díselos a la central por teléfono.",
        )
      }
    if (detailsStatus != null) {
      SosStatusChip(detailsStatus)
    }
    // Blocked while the current SOS is still Sending, so a second one cannot start before the
    // first has a result.
    BigAction(
      "Otro SOS",
      R.drawable.ic_e911_emergency_filled,
      actions.start,
      Modifier.fillMaxWidth(),
      BigActionStyle.Outline,
      enabled = last.delivery != SosDelivery.Sending,
    )
  } else {
    // Expired only shows when there is no last SOS.
    if (step == SosStep.Expired) {
      SosStatusChip(GuardSosText.EXPIRED)
    }
    SosRing(actions.start, actions.start, Modifier.align(Alignment.CenterHorizontally))
    Text(
      "Mantén 3 segundos",
      Modifier.fillMaxWidth(),
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.titleMedium,
    )
    SosNote(staleLocation, location)
    CallCentral(centralPhone, actions, BigActionStyle.Normal)
    PageDock(DockAction(R.drawable.ic_close, "Cancelar", "sos-cancel", null, actions.cancel))
  }
}

@Composable
fun CallCentral(
  number: String?,
  actions: SosActions,
  style: BigActionStyle,
) {
  BigAction(
    "Llamar central",
    R.drawable.ic_call,
    actions.callCentral,
    Modifier
      .fillMaxWidth()
      .semantics { if (number != null) contentDescription = number },
    style,
    minSize = if (style == BigActionStyle.Danger) SosTap else 64.dp,
  )
}

@Composable
fun ColumnScope.ConfirmStep(
  step: SosStep.Confirming,
  busy: Boolean,
  actions: SosActions,
  location: String,
) {
  var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
  // Keyed on the step, so a new Confirming restarts the ticker. It polls every 250 ms and stops
  // once now reaches the deadline.
  LaunchedEffect(step) {
    while (now < step.deadlineEpochMs) {
      delay(250)
      now = System.currentTimeMillis()
    }
  }
  // ceil keeps the count at 1 until the deadline passes, e.g. 2100 ms left shows 3. The clamp
  // stops a late tick from going negative.
  val left = ceil((step.deadlineEpochMs - now).coerceAtLeast(0L) / 1000.0).toInt()
  val colors = LocalGuardStatus.current
  val sos = colors.sos
  // Countdown ring with the seconds left in the middle.
  Box(
    Modifier
      .align(Alignment.CenterHorizontally)
      .size(168.dp)
      .semantics(mergeDescendants = true) { contentDescription = "$left segundos" },
    contentAlignment = Alignment.Center,
  ) {
    CircularProgressIndicator(
      progress = { left / CONFIRM_SECONDS.toFloat() },
      modifier = Modifier.size(168.dp),
      color = sos,
      strokeWidth = 10.dp,
      trackColor = sos.copy(alpha = 0.2f),
    )
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Text("$left", color = sos, style = GuardSosType.countdown)
      Text(
        "segundos",
        color = sos,
        style = GuardSosType.seconds,
      )
    }
  }
  Text(
    "¿Enviar SOS?",
    Modifier
      .fillMaxWidth()
      .semantics { heading() },
    color = sos,
    textAlign = TextAlign.Center,
    style = GuardSosType.question,
  )
  // Only this exact text counts as having a location. Any other value shows the warning, and
  // SosNote uses the same check, so both must change together.
  if (location == "Se adjunta tu ubicación.") {
    Hint("Se envía con tu ubicación", R.drawable.ic_my_location)
  } else {
    Hint("Sin ubicación ahora", R.drawable.ic_location_off, colors.warn)
  }
  // Disabled while busy, so a second tap cannot confirm again.
  BigAction(
    "Sí, enviar",
    R.drawable.ic_e911_emergency_filled,
    actions.confirm,
    Modifier.fillMaxWidth(),
    BigActionStyle.Danger,
    enabled = !busy,
    minSize = SosTap,
  )
}

@Composable
fun ColumnScope.Hint(
  text: String,
  icon: Int,
  tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
  Row(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 8.dp)
      .semantics(mergeDescendants = true) {},
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(painterResource(icon), null, Modifier.size(20.dp), tint = tint)
    Text(text, Modifier.weight(1f), color = tint, style = MaterialTheme.typography.bodyMedium)
  }
}

@Composable
fun SosNote(staleLocation: Boolean, location: String) {
  // A stale location is checked first and hides the missing-location message.
  val (text, icon, tone) =
    if (staleLocation) {
      Triple("Sin señal: queda en cola para la central", R.drawable.ic_cloud_off, Tone.Warn)
    } else if (location != "Se adjunta tu ubicación.") {
      Triple("Sin ubicación ahora", R.drawable.ic_location_off, Tone.Warn)
    } else {
      Triple("Se envía con tu ubicación", R.drawable.ic_my_location, Tone.Ok)
    }
  val colors = colors(tone)
  Row(
    Modifier
      .fillMaxWidth()
      .clip(MaterialTheme.shapes.large)
      .background(colors.container)
      .padding(GuardSpace.lg)
      .semantics(mergeDescendants = true) {}
      .testTag("sos-note"),
    horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(painterResource(icon), null, Modifier.size(GuardSize.icon), tint = colors.onContainer)
    Text(text, Modifier.weight(1f), color = colors.onContainer, style = MaterialTheme.typography.bodyLarge)
  }
}

@Composable
fun ColumnScope.SosStatusChip(status: SosStatus) {
  val glyph = status.glyph
  val tone =
    when (glyph) {
      StatusGlyph.Check -> Tone.Ok
      StatusGlyph.Clock -> Tone.Warn
      StatusGlyph.Alert -> Tone.Danger
      StatusGlyph.DoubleCheck -> Tone.Info
    }
  StatusChip(
    status.words,
    glyph.icon,
    tone,
    Modifier
      .align(Alignment.CenterHorizontally)
      .semantics(mergeDescendants = false) { contentDescription = status.sentence },
  )
}
