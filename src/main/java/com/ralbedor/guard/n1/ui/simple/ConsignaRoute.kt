/*
 * Shows one post order as a screen: a scrolling area with the AI guide slot, the title and the
 * parsed body, and a "Leído" acknowledgement button kept below it. splitConsigna turns the body
 * text into an intro, titled protocols with their steps, and rules; if the body has neither list,
 * it is shown as plain text. When both lists exist, tabs switch between them. Protocols appear as
 * cards where only the card at the saved index is expanded, and rules appear as a bulleted card.
 * The tab index and the open-card index are saved per order id, so they survive recreation and
 * reset when a different order is shown.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.BorderStroke
import com.ralbedor.guard.n1.ui.scaledAtMost
import com.ralbedor.guard.n1.ui.GuardTileShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.postorder.ConsignaBook
import com.ralbedor.guard.n1.postorder.ConsignaBookKt.ITEM
import com.ralbedor.guard.n1.postorder.ConsignaBookKt.MARKS
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.postorder.Protocolo
import com.ralbedor.guard.n1.postorder.ConsignaBookKt.SECTION
import com.ralbedor.guard.n1.postorder.ConsignaBookKt.SUBTITLE
import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.postOrderText

import java.text.Normalizer
import java.util.Locale

@Composable
fun ConsignaRoute(
    order: PostOrder,
    isRead: Boolean,
    onRead: () -> Unit,
    aiGuide: @Composable ColumnScope.() -> Unit,
) {
    // The outer box fills the screen and pins its child to the top centre, so on wide screens the
    // column stays centred while its width is capped at GuardSize.contentMax.
    Box(
        modifier = Modifier.fillMaxSize().testTag("consigna-acuse"),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.widthIn(max = GuardSize.contentMax).fillMaxSize().padding(GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Abajo queda solo el acuse; todo lo demás se lee desde arriba.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // The caller's guide content is drawn first, inside the same scroll area, so it
                // scrolls away with the order text.
                aiGuide()
                Text(
                    order.title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { heading() },
                )
                ConsignaText(order)
            }
            // The button is enabled only while the order is unread; once isRead turns true it
            // stays visible but cannot be pressed again.
            ConsignaReadButton(!isRead, onRead)
        }
    }
}

@Composable
fun ConsignaReadButton(enabled: Boolean, onRead: () -> Unit) {
    // The label and icon are fixed, and only the enabled flag changes with the caller's read
    // state.
    BigAction(
        "Leído",
        R.drawable.ic_check,
        onRead,
        Modifier.fillMaxWidth().testTag("consigna-leido"),
        BigActionStyle.Primary,
        false,
        enabled = enabled,
    )
}

@Composable
fun ColumnScope.ConsignaText(order: PostOrder) {
    // Keyed on the body text, so the split runs again only when the text changes and not on every
    // recomposition.
    val split = remember(order.body) { splitConsigna(order.body) }
    // null means no protocol or rule list was found, so the whole body is rendered as one block
    // through postOrderText.
    if (split == null) {
        Text(postOrderText(order.body), style = MaterialTheme.typography.bodyLarge)
        return
    }
    if (split.intro.isNotBlank()) {
        Text(postOrderText(split.intro), style = MaterialTheme.typography.bodyLarge)
    }
    val protocolos = split.protocolos
    val reglas = split.reglas
    // Tabs appear only when both lists have entries; with a single list there is nothing to switch
    // between.
    val hasTabs = protocolos.isNotEmpty() && reglas.isNotEmpty()
    // Index 0 is protocols and 1 is rules, matching ConsignaTabs. Keying on order.id resets the
    // choice to protocols whenever another order is shown.
    var tab by rememberSaveable(order.id) {
        mutableIntStateOf(0)
    }
    if (hasTabs) {
        ConsignaTabs(
            onReglas = tab == 1,
            protocolosCount = protocolos.size,
            reglasCount = reglas.size,
            onSelect = { tab = it },
        )
    }
    // Traced: with no protocols, rules show. With protocols but no rules, hasTabs is false, so
    // protocols show even if a saved tab of 1 remains. With both, the tab decides. The split is
    // non-null here, so at least one list has entries.
    val showReglas = protocolos.isEmpty() || (hasTabs && tab == 1)
    if (showReglas) RuleList(reglas) else ProtocolList(order.id, protocolos)
}

/** Pestañas para alternar entre protocolos y reglas. */
@Composable
fun ConsignaTabs(
    onReglas: Boolean,
    protocolosCount: Int,
    reglasCount: Int,
    onSelect: (Int) -> Unit,
) {
    // Both tabs get weight 1f, so they split the width equally regardless of title length or
    // count.
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(colors.surfaceDim)
            .border(GuardSize.hairline, colors.outlineVariant, MaterialTheme.shapes.medium)
            .padding(horizontal = GuardSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
    ) {
        TaskTab(
            selected = !onReglas,
            modifier = Modifier.weight(1f).testTag("consigna-protocolos"),
            title = "Protocolos",
            count = protocolosCount,
            onClick = { onSelect(0) },
        )
        TaskTab(
            selected = onReglas,
            modifier = Modifier.weight(1f).testTag("consigna-reglas"),
            title = "Reglas",
            count = reglasCount,
            onClick = { onSelect(1) },
        )
    }
}

/** Which part of the order a line belongs to while [splitConsigna] reads it. */
private enum class Part { Intro, Protocolos, Reglas }

/** Separa la orden en su nota de arriba, los protocolos y las reglas.
 *  null si la orden no trae ninguna de las dos listas → se muestra tal cual. */
private fun splitConsigna(body: String): ConsignaBook? {
    // Lines are sorted into intro, protocols and rules according to the last section header seen.
    val intro = ArrayList<String>()
    val protos = ArrayList<Pair<String, MutableList<String>>>() // titulo → pasos
    val reglas = ArrayList<String>()
    var part = Part.Intro

    // Each line is trimmed at the end before matching, so trailing spaces do not stop the
    // whole-line SECTION, SUBTITLE and ITEM patterns from matching.
    for (raw in body.replace("\r\n", "\n").lines()) {
        val line = raw.trimEnd()
        val sec = SECTION.matchEntire(line)
        if (sec != null) {
            // The header text is decomposed to NFD, MARKS matches are removed, and it is
            // lowercased and stripped of trailing colons and spaces. For example "Reglas:" becomes
            // "reglas", and "Protocolos de noche" starts with "protocolo".
            val key = MARKS.replace(Normalizer.normalize(sec.groupValues[1], Normalizer.Form.NFD), "")
                .lowercase(Locale.ROOT)
                .trim()
                .trimEnd(':')
                .trim()
            // Any later header switches the part again, so a body may repeat sections and their
            // entries accumulate. An unrecognized header such as "Notas" falls back to Intro and
            // keeps its line.
            part = when {
                key.startsWith("protocolo") -> Part.Protocolos
                key.startsWith("regla") -> Part.Reglas
                else -> Part.Intro
            }
            // Los encabezados de sección reconocidos no pasan a la intro.
            if (part == Part.Intro) intro += line
            continue
        }
        // Blank lines are kept only in the intro, where they preserve paragraph breaks; inside
        // lists they are dropped.
        if (line.isBlank()) {
            if (part == Part.Intro) intro += line
            continue
        }
        // sub is set only for subtitle lines; item falls back to the whole trimmed line when ITEM
        // does not match.
        val sub = SUBTITLE.matchEntire(line)?.groupValues?.get(1)?.trim()
        val item = ITEM.matchEntire(line)?.groupValues?.get(1)?.trim()
            // Un renglón sin viñeta cuenta entero como ítem.
            ?: line.trim()
        // Branch order matters. In the protocol part, a line before the first subtitle reaches the
        // else branch and goes to the intro, because there is no protocol yet to attach it to. In
        // the rule part, a subtitle's text is stored as an ordinary rule.
        when {
            // Un subtítulo abre un protocolo nuevo.
            part == Part.Protocolos && sub != null -> protos += sub to mutableListOf()
            // -paso dentro de un protocolo: se acumula en el último abierto.
            part == Part.Protocolos && protos.isNotEmpty() -> protos.last().second += item
            part == Part.Reglas -> reglas += sub ?: item
            else -> intro += line
        }
    }
    // A protocol header followed only by steps and no subtitle leaves protos empty, so such a body
    // can still return null and be shown as plain text.
    if (protos.isEmpty() && reglas.isEmpty()) return null
    // The intro is joined back into one string and trimmed, which drops blank lines at its start
    // and end.
    return ConsignaBook(
        intro.joinToString("\n").trim(),
        protos.map { (titulo, pasos) -> Protocolo(titulo, pasos) },
        reglas,
    )
}

/** Una tarjeta abierta a la vez. */
@Composable
fun ProtocolList(orderId: String, protocolos: List<Protocolo>) {
    // Starts at 0, so the first card opens by default. Tapping a card makes it the open one;
    // tapping the open card again leaves it open, and the index is saved per order.
    var open by rememberSaveable(orderId) { mutableIntStateOf(0) }
    protocolos.forEachIndexed { index, protocolo ->
        ProtocolCard(
            protocolo = protocolo,
            open = index == open,
            onOpen = { open = index },
            modifier = Modifier.testTag("consigna-protocolo-$index"),
        )
    }
}

@Composable
fun ProtocolCard(
    protocolo: Protocolo,
    open: Boolean,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val status = LocalGuardStatus.current
    // An open card gets the thicker stroke in the status accent colour; closed cards use the
    // hairline outline colour.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.surfaceContainerLow,
        border = BorderStroke(
            if (open) GuardSize.stroke else GuardSize.hairline,
            if (open) status.accent else colors.outlineVariant,
        ),
    ) {
        Column(Modifier.fillMaxWidth()) {
            // The whole header row is the tap target, with no ripple, and its state description
            // tells screen readers whether the protocol is open or closed.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = null, indication = null) { onOpen() }
                    .semantics { stateDescription = if (open) "Protocolo abierto" else "Protocolo cerrado" }
                    .padding(GuardSpace.md),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both icons pass a null content description, so screen readers read only the
                // title and the state description.
                Icon(
                    painter = painterResource(R.drawable.ic_list_checks),
                    contentDescription = null,
                    tint = status.accent,
                    modifier = Modifier.size(GuardSize.icon),
                )
                Text(
                    text = protocolo.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_down),
                    contentDescription = null,
                    tint = colors.onSurfaceVariant,
                    modifier = Modifier.size(GuardSize.iconSmall),
                )
            }
            // Steps are composed only for the open card, so closed cards show just their header.
            if (open) {
                Column(
                    Modifier.fillMaxWidth().padding(
                        start = GuardSpace.lg,
                        end = GuardSpace.md,
                        bottom = GuardSpace.md,
                    ),
                    verticalArrangement = Arrangement.spacedBy(GuardSpace.lg),
                ) {
                    // Steps are shown numbered from 1 in list order.
                    protocolo.steps.forEachIndexed { i, paso -> StepLine(i + 1, paso) }
                }
            }
        }
    }
}

/** Paso numerado de un protocolo. */
@Composable
fun StepLine(index: Int, text: String) {
    val status = LocalGuardStatus.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The number sits in a filled accent circle of GuardSize.iconAction; the step text takes
        // the remaining width and wraps beside it.
        Box(
            Modifier.size(GuardSize.iconAction).clip(CircleShape).background(status.accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                index.toString(),
                style = MaterialTheme.typography.labelLarge,
                color = status.onAccent,
                textAlign = TextAlign.Center,
            )
        }
        Text(postOrderText(text), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
    }
}

@Composable
fun RuleList(reglas: List<String>) {
    val status = LocalGuardStatus.current
    GuardCard {
        // All rules share one card, one row each. The text takes weight 1f, so wrapped lines stay
        // aligned to the right of the bullet.
        reglas.forEach { regla ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GuardSpace.md)) {
                Text("•", color = status.accent, style = MaterialTheme.typography.bodyLarge)
                Text(postOrderText(regla), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun TaskTab(
    title: String,
    selected: Boolean,
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    copyRule({ title })
    val colors = MaterialTheme.colorScheme
    // The selected tab uses a lighter container and the full onSurface text colour; the unselected
    // tab blends into the surfaceDim strip behind it.
    val container = if (selected) colors.surfaceContainer else colors.surfaceDim
    val content = if (selected) colors.onSurface else colors.onSurfaceVariant
    // Shared by the clickable box and the inner tile, which draws the press indication.
    val interactionSource = remember { MutableInteractionSource() }
    // The outer box provides the minimum touch height, the click with the Tab role, and the
    // selected semantics. The inner row is only the drawn tile, which can be shorter than the
    // touch area.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .heightIn(min = GuardSize.touch)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics { this.selected = selected },
    ) {
        // The indication is applied after the clip, so press feedback is clipped to the tile shape
        // rather than the full touch box.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GuardSize.iconButton)
                .clip(GuardTileShape)
                .background(container)
                .indication(interactionSource, LocalIndication.current)
                .then(if (selected) Modifier.border(GuardSize.hairline, colors.outlineVariant, GuardTileShape) else Modifier)
                .padding(horizontal = GuardSpace.md),
        ) {
            // weight(1f, fill = false) lets the title shrink to leave room for the count badge
            // without stretching when it is short. Long titles wrap to at most two lines and then
            // end in an ellipsis.
            Text(
                title,
                style = MaterialTheme.typography.titleMedium.scaledAtMost(1.3f).copy(lineBreak = LineBreak.Heading),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                color = content,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The badge is hidden for a zero count. ConsignaText shows these tabs only when both
            // lists are non-empty, so on that path both badges appear.
            if (count > 0) {
                Surface(
                    shape = MaterialTheme.shapes.extraLarge,
                    color = colors.primary,
                    contentColor = colors.onPrimary,
                ) {
                    Text(count.toString(), modifier = Modifier.padding(horizontal = GuardSpace.sm))
                }
            }
        }
    }
}
