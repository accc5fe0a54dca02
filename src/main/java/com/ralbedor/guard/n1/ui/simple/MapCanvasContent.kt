package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralbedor.guard.n1.map.LatLng
import com.ralbedor.guard.n1.map.LocalTileLoader
import com.ralbedor.guard.n1.map.MapLayer
import com.ralbedor.guard.n1.map.RoundBasemaps
import com.ralbedor.guard.n1.map.RoundMapModel
import com.ralbedor.guard.n1.map.TileKey
import com.ralbedor.guard.n1.map.TileLayer
import com.ralbedor.guard.n1.map.fit
import com.ralbedor.guard.n1.map.world
import com.ralbedor.guard.n1.ui.GuardSize
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

/**
 * Map canvas body: fits the camera to the round's points, loads the visible tiles of the selected basemap and
 * draws them with the points on top. Sets [blank] once every tile has resolved and none could be loaded.
 */
@Composable
internal fun BoxWithConstraintsScope.MapCanvasContent(
    density: Density,
    withFooter: Boolean,
    model: RoundMapModel,
    layer: MapLayer,
    colors: Map<Int, Color>,
    guard: Color,
    measurer: TextMeasurer,
    numberStyle: TextStyle,
    blank: MutableState<Boolean>,
) {
    val w = constraints.maxWidth.toDouble()
    val h = constraints.maxHeight.toDouble()
    val pad = with(density) { GuardSize.iconButton.toPx().toDouble() }
    val padBottom = with(density) {
        if (withFooter) (GuardSize.touch * 2).toPx().toDouble() else pad
    }
    // A point with a radius is bounded by the corners of its circle's box, any other point by its position.
    val corePoints = model.points.flatMap { p ->
        val mW = p.radiusM
        val lng = p.lng
        if (mW != null && mW > 0) {
            // 111320 m is about one degree of latitude, so a = 0.01° for a 1113.2 m radius.
            val a = mW / 111320.0
            // Longitude degrees shrink with cos(latitude), so at 60° the same radius spans b =
            // 0.02°.
            val b = mW / (111320.0 * cos(PI * p.lat / 180.0))
            listOf(LatLng(p.lat - a, lng - b).world(), LatLng(p.lat + a, lng + b).world())
        } else {
            listOf(LatLng(p.lat, lng).world())
        }
    }
    // The own position is only included while the fit still reaches zoom 15.
    val camera = if (corePoints.isNotEmpty()) {
        // If taking in the own position would zoom out below 15, it is left out and the points
        // alone are fitted.
        model.here?.let { here -> fit(corePoints + here.world(), w, h, pad, padBottom) }
            ?.takeIf { it.zoom >= 15.0 }
            ?: fit(corePoints, w, h, pad, padBottom)
    } else {
        // With no points, the view centres on the own position; with neither, nothing is drawn and
        // blank is left as it was.
        model.here?.let { fit(listOf(it.world()), w, h, pad, padBottom) }
    }
    if (camera != null) {
        val zoom = camera.zoom
        // Tiles are fetched at the whole zoom z, clamped to 0..19.
        val z = floor(zoom).toInt().coerceIn(0, 19)
        val tileCount = 1 shl z
        // The z tiles are scaled up by frac: zoom 15.5 gives z = 15 and frac ≈ 1.414.
        val frac = 2.0.pow(zoom - z.toDouble())
        // The camera centre is in zoom-0 world pixels, where the world is 256 wide; at zoom z this
        // is 256·2^z.
        val cx = camera.center.x * 2.0.pow(z.toDouble())
        val cy = camera.center.y * 2.0.pow(z.toDouble())
        val x0 = floor((cx - w / 2 / frac) / 256).toInt()
        val x1 = floor((cx + w / 2 / frac) / 256).toInt()
        // Rows above and below the world do not exist, so y is clamped; x is not and wraps
        // instead.
        val y0 = floor((cy - h / 2 / frac) / 256).toInt().coerceAtLeast(0)
        val y1 = floor((cy + h / 2 / frac) / 256).toInt().coerceAtMost(tileCount - 1)
        val tiles = buildList {
            // floorMod picks the tile to fetch (z = 2, wx = -1 gives x = 3), while column keeps
            // the drawing position.
            for (ty in y0..y1) for (wx in x0..x1) add(TileKey(z, Math.floorMod(wx, tileCount), ty, wx))
        }.sortedBy { t ->
            // Tiles nearest the centre come first.
            val dx = t.column * 256 + 128 - cx
            val dy = t.y * 256 + 128 - cy
            dx * dx + dy * dy
        }
        // Tile layers of the selected basemap in paint order; the URL set covers every one of them.
        val visible: List<TileLayer> =
            if (layer == MapLayer.Satellite) RoundBasemaps.satellite else RoundBasemaps.street
        val urls = visible.flatMap { lyr -> tiles.map { t -> lyr.url(t.z, t.x, t.y) } }
        val loader = LocalTileLoader.current
        val memory = remember(loader) { SnapshotStateMap<String, ImageBitmap>() }
        // Keyed on urls, so a new tile set is unsettled until its own loads finish.
        val settled = remember(loader, urls) { mutableStateOf(false) }

        LaunchedEffect(loader, urls) {
            val want = urls.toSet()
            // Bitmaps that are still visible are kept, so a pan loads only the new tiles.
            memory.keys.retainAll(want)     // drop bitmaps for tiles no longer visible
            // coroutineScope returns only after every launched load is done; if urls change first,
            // the effect is cancelled and settled stays false.
            coroutineScope {
                urls.forEach { url ->
                    if (url !in memory) launch { loader.load(url)?.let { memory[url] = it } }
                }
            }
            settled.value = true            // every visible tile has now resolved (success or null)
        }
        val settledNow = settled.value
        Canvas(Modifier.fillMaxSize()) {
            // Zoom-0 world pixels to screen pixels around the camera centre.
            val scale = 2.0.pow(camera.zoom)
            fun sx(x: Double) = ((x - camera.center.x) * scale + w / 2).toFloat()
            fun sy(y: Double) = ((y - camera.center.y) * scale + h / 2).toFloat()

            // Layer by layer, so an overlay layer is drawn over the base imagery.
            visible.forEach { lyr ->
                tiles.forEach { key ->
                    val bmp = memory[lyr.url(key.z, key.x, key.y)] ?: return@forEach
                    val tileWorld = 256.0 / 2.0.pow(key.z.toDouble())
                    // The extra pixel covers rounding gaps between neighbouring tiles.
                    val size = (tileWorld * scale).toInt() + 1
                    drawImage(
                        bmp,
                        dstOffset = IntOffset(
                            floor(sx(key.column * tileWorld)).toInt(),
                            floor(sy(key.y * tileWorld)).toInt(),
                        ),
                        dstSize = IntSize(size, size),
                    )
                }
            }

            // Numbered points, with their radius as a translucent circle.
            model.points.forEachIndexed { i, p ->
                val at = LatLng(p.lat, p.lng).world()
                val centre = Offset(sx(at.x), sy(at.y))
                val color = colors[i] ?: guard
                val radius = p.radiusM
                if (radius != null && radius > 0) {
                    // The radius on screen is the vertical distance to a point one radius further
                    // north.
                    val edge = LatLng(p.lat + radius / 111320.0, p.lng).world()
                    drawCircle(color.copy(alpha = 0.25f), radius = abs(sy(edge.y) - centre.y), center = centre)
                }
                val number = measurer.measure("${i + 1}", numberStyle)
                drawCircle(color, radius = max(number.size.width, number.size.height) * 0.75f, center = centre)
                drawText(
                    number,
                    topLeft = Offset(centre.x - number.size.width / 2f, centre.y - number.size.height / 2f),
                )
            }
            model.here?.let { here ->
                val at = here.world()
                drawCircle(guard, radius = 6.dp.toPx(), center = Offset(sx(at.x), sy(at.y)))
            }
        }
        // The map counts as blank once all visible tiles have resolved without a single bitmap.
        val isBlank = settledNow && memory.isEmpty()
        // Published only after a composition is applied.
        SideEffect { blank.value = isBlank }
    }
}
