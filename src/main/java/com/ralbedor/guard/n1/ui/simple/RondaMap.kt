/*
 * Builds the patrol-round map card in Compose and the math that places coordinates on it. RondaMap
 * stacks a self-drawn MapCanvas, a top row with an expand/shrink button and a basemap switch, and
 * a bottom column with optional content, at most one status chip and basemap credits. Shared state
 * lives in the RoundMapUi object (expanded, layer), which the buttons and the collapsed-map tap
 * change, and in a tilesFailed flag that RondaMap creates, passes down to the canvas content and
 * reads back to pick a chip. drawRoundAt converts latitude and longitude to canvas pixels for a
 * camera, and two private helpers give layer names and screen-reader text.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.map.LatLng
import com.ralbedor.guard.n1.map.MapCamera
import com.ralbedor.guard.n1.map.MapLayer
import com.ralbedor.guard.n1.map.PointMark
import com.ralbedor.guard.n1.map.RoundBasemaps
import com.ralbedor.guard.n1.map.RoundMapModel
import com.ralbedor.guard.n1.map.world
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import kotlin.math.pow

/** 地图 chip：图标加一行短字，提示地图当前状态。 */
@Composable
fun MapChip(
    icon: Int,
    word: String,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // Clipping to CircleShape before the background gives the chip a pill shape, and the 0.9 alpha
    // lets the map show through.
    Row(
        modifier =
            modifier
                .clip(CircleShape)
                .background(scheme.surface.copy(alpha = 0.9f))
                .padding(horizontal = GuardSpace.md, vertical = GuardSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the word beside it already says the same
        // thing to a screen reader.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.icon),
            tint = scheme.onSurface,
        )
        Text(word, color = scheme.onSurface, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * 叠在地图上的小按钮：放大 ⇄ 缩小、切换底图（街道 ⇄ 卫星）。最小高度取 GuardSize.touch。
 *
 * text == null 时只显示图标；text 非空时图标后带字。
 */
@Composable
fun MapButton(
    icon: Int,
    text: String?,
    description: String,
    onClick: () -> Unit,
) {
    // Modifier order matters here: clip comes before background and clickable so the fill and
    // ripple stay inside the rounded shape, and padding comes last so the padded area is part of
    // the touch target.
    val scheme = MaterialTheme.colorScheme
    // 半透明底，叠在地图上。
    val buttonModifier =
        Modifier
            .heightIn(min = GuardSize.touch)
            .widthIn(min = 0.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(scheme.surface.copy(alpha = 0.92f))
            .clickable(onClickLabel = description, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = GuardSpace.md)
    // The semantics contentDescription gives icon-only buttons (text == null) a spoken label; the
    // same description is also the click label.
    Row(
        modifier = buttonModifier,
        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(GuardSize.icon),
            tint = scheme.onSurface,
        )
        // With a null text only the icon is laid out, so the button shrinks to the icon plus
        // horizontal padding, still at least GuardSize.touch tall.
        text?.let { Text(it, color = scheme.onSurface, style = MaterialTheme.typography.labelLarge) }
    }
}

/**
 * 自绘地图画布。用 BoxWithConstraints 取自身约束；底板取 surfaceContainerHighest。
 */
@Composable
fun MapCanvas(
    model: RoundMapModel,
    layer: MapLayer,
    interactive: Boolean,
    tilesFailed: MutableState<Boolean>,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val guardColors = LocalGuardStatus.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Bold labelLarge is passed on as numberStyle, the style for the numbers drawn on the point
    // markers.
    val markerLabelStyle = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    // 各类点的底色与字色。
    val pointColors =
        mapOf(
            PointMark.Confirmed to PointColors(guardColors.ok, Color.White),
            PointMark.Queued to PointColors(guardColors.warn, Color.Black),
            PointMark.Next to PointColors(guardColors.accent, guardColors.onAccent),
            PointMark.Ahead to PointColors(Color.White, Color.Black),
        )
    // BoxWithConstraints exposes the measured size to MapCanvasContent, and the background shows
    // wherever nothing is drawn on top of it.
    BoxWithConstraints(modifier.background(scheme.surfaceContainerHighest)) {
        // colors maps each point's list index to the fill of its mark, e.g. marks [Confirmed,
        // Next] become {0: ok, 1: accent}. getValue throws NoSuchElementException for a mark
        // missing from pointColors. withFooter follows interactive, which RondaMap sets to content
        // != null.
        MapCanvasContent(
            density = density,
            withFooter = interactive,
            model = model,
            layer = layer,
            colors = model.points.withIndex().associate { (i, p) -> i to pointColors.getValue(p.mark).fill },
            guard = guardColors.live,
            measurer = textMeasurer,
            numberStyle = markerLabelStyle,
            blank = tilesFailed,
        )
    }
}

/**
 * 巡逻地图：画布、放大／缩小与底图切换按钮、底部内容与状态 chip、底图版权。
 */
@Composable
fun RondaMap(
    model: RoundMapModel,
    ui: RoundMapUi,
    modifier: Modifier,
    content: (@Composable () -> Unit)?,
) {
    // tilesFailed is remembered here rather than inside MapCanvas so that the chip row below can
    // read the same state the canvas receives.
    val scheme = MaterialTheme.colorScheme
    val shapes = MaterialTheme.shapes
    // 画布报告瓦片加载失败时置 true。
    val tilesFailed = remember { mutableStateOf(false) }

    // Clipping to shapes.large makes the canvas, buttons and overlays all share the card's rounded
    // corners; the hairline border is drawn on that same shape.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shapes.large)
                .border(GuardSize.hairline, scheme.outlineVariant, shapes.large),
        contentAlignment = Alignment.TopStart,
    ) {
        // 收起时整张地图可点，点了放大。
        val mapModifier =
            Modifier
                .fillMaxSize()
                .testTag("ronda-mapa")
                .then(
                    if (ui.expanded) {
                        // When expanded, the map area adds no tap handler, so the only way to
                        // shrink it is the top-left button.
                        Modifier
                    } else {
                        // This branch exists only while collapsed, so toggling here always sets
                        // expanded to true.
                        Modifier.clickable(
                            onClickLabel = "Agrandar mapa",
                            role = Role.Button,
                            onClick = { ui.expanded = !ui.expanded },
                        )
                    },
                )
                .semantics {
                    // Recomputed on each recomposition from model and ui, e.g. 3 points, no here,
                    // street layer, collapsed gives "3 puntos, sin GPS, vista de calles, toca para
                    // agrandar".
                    stateDescription =
                        mapInputState(
                            hasHere = model.here != null,
                            points = model.points.size,
                            satellite = ui.layer == MapLayer.Satellite,
                            expandable = !ui.expanded,
                        )
                }
        // The canvas counts as interactive only when a content block is supplied.
        MapCanvas(model, ui.layer, content != null, tilesFailed, mapModifier)

        // 顶部：左边放大／缩小，右边切换底图。
        Row(
            Modifier.fillMaxWidth().padding(GuardSpace.sm),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Both branches toggle the same flag; only the icon and spoken label change, each
            // describing the action the tap will perform.
            if (ui.expanded) {
                MapButton(
                    R.drawable.ic_fullscreen_exit,
                    null,
                    "Achicar mapa",
                    { ui.expanded = !ui.expanded },
                )
            } else {
                MapButton(
                    R.drawable.ic_fullscreen,
                    null,
                    "Agrandar mapa",
                    { ui.expanded = !ui.expanded },
                )
            }
            // 按钮显示的是要切换到的底图。
            val nextLayer = if (ui.layer == MapLayer.Satellite) MapLayer.Street else MapLayer.Satellite
            // The icon follows the target layer, so while on satellite the button shows ic_map and
            // the label "Calles".
            val layerIcon = if (nextLayer == MapLayer.Street) R.drawable.ic_map else R.drawable.ic_satellite
            // The layer's word serves as both the visible text and the spoken description.
            MapButton(layerIcon, nextLayer.word, nextLayer.word, { ui.layer = nextLayer })
        }

        // 底部：可选内容块，下面一行状态 chip 与底图版权。
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(GuardSpace.sm),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            // The content block sits above the chip row on a 0.94-alpha surface so that it stays
            // readable over the map tiles.
            if (content != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(shapes.medium)
                        .background(scheme.surface.copy(alpha = 0.94f))
                        .padding(GuardSpace.md),
                ) {
                    content()
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalAlignment = Alignment.Bottom,
            ) {
                // 至多显示一个 chip，按先后取第一个成立的情况。
                if (model.points.isEmpty()) {
                    // Empty points take priority, so a failed tile load with no points still shows
                    // only this chip.
                    MapChip(R.drawable.ic_location_off, "Puntos sin ubicación")
                } else if (tilesFailed.value) {
                    // This chip shows whenever points exist and the flag is set, whatever the GPS
                    // state.
                    MapChip(R.drawable.ic_cloud_off, "Mapa sin cargar")
                } else if (model.here == null && content == null) {
                    // "Sin GPS" is suppressed whenever a content block is shown, even without a
                    // position.
                    MapChip(R.drawable.ic_location_off, "Sin GPS")
                }
                // 当前底图各图层的版权，去重后靠右下。
                Box(Modifier.weight(1f), contentAlignment = Alignment.BottomEnd) {
                    // The basemap list for the active layer is chosen at each recomposition, so
                    // switching layers swaps the credits at once.
                    val lbl = if (ui.layer == MapLayer.Satellite) RoundBasemaps.satellite else RoundBasemaps.street
                    // distinct() keeps only the first copy of each credit, so layers [A, B, A]
                    // read "A · B".
                    val credits = lbl.map { it.credit }.distinct().joinToString(" · ")
                    // With weight(1f) the credits take whatever width the chip leaves, wrap to two
                    // lines and then end in an ellipsis.
                    Text(
                        credits,
                        modifier =
                            Modifier
                                .clip(shapes.small)
                                .background(scheme.surface.copy(alpha = 0.75f))
                                .padding(horizontal = GuardSpace.xs),
                        color = scheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * 把经纬度按 camera 投到宽 widthPx、高 heightPx 的画布上。
 *
 * 世界像素 = world() × 2^zoom；camera.center 落在画布中心。
 */
fun drawRoundAt(
    camera: MapCamera,
    widthPx: Double,
    heightPx: Double,
    lat: Double,
    lng: Double,
): Offset {
    // Each zoom step doubles the scale: zoom 2 gives 4 and zoom 2.5 gives about 5.66.
    val scale = 2.0.pow(camera.zoom)
    // The point and camera.center are both in world() coordinates, so their difference times scale
    // is an offset in canvas pixels.
    val point = LatLng(lat, lng).world()
    val centre = camera.center
    // The centre always lands at (widthPx/2, heightPx/2). For example, width 400, a point 10 world
    // units right of centre and zoom 2 give x = 200 + 40 = 240. The arithmetic stays in Double
    // until the final Float conversion.
    return Offset(
        (widthPx / 2.0 + (point.x - centre.x) * scale).toFloat(),
        (heightPx / 2.0 + (point.y - centre.y) * scale).toFloat(),
    )
}

/** The layer's name on its button: "Satélite" or "Calles". */
private val MapLayer.word: String
    get() = when (this) {
        // The when has no else branch, so adding a MapLayer value makes this a compile error until
        // that value is given a word.
        MapLayer.Satellite -> "Satélite"
        MapLayer.Street -> "Calles"
    }

/** What a screen reader hears of the map: its points, the own position, the layer and what a tap does. */
private fun mapInputState(hasHere: Boolean, points: Int, satellite: Boolean, expandable: Boolean): String =
    listOfNotNull(
        if (points == 1) "1 punto" else "$points puntos",
        if (hasHere) "con tu ubicación" else "sin GPS",
        if (satellite) "vista satelital" else "vista de calles",
        "toca para agrandar".takeIf { expandable },
    ).joinToString(", ")
