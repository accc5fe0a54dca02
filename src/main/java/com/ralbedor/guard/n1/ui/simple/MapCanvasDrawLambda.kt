/*
 * Paints the round map onto a Compose DrawScope from back to front, so later items cover earlier
 * ones. The order is raster tiles for each layer, then translucent radius circles, then route
 * segments between consecutive points, then numbered point markers, then the optional
 * current-position marker. Screen positions come from the camera and the canvas width and height,
 * and points are placed through drawRound. Every mark that appears in the model's points needs an
 * entry in pointColors, because getValue throws for a missing key.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.ralbedor.guard.n1.map.LatLng
import com.ralbedor.guard.n1.map.MapCamera
import com.ralbedor.guard.n1.map.PointMark
import com.ralbedor.guard.n1.map.RoundMapModel
import com.ralbedor.guard.n1.map.TileKey
import com.ralbedor.guard.n1.map.TileLayer
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt

class MapCanvasDrawLambda(
    @JvmField val tiles: List<TileKey>,
    @JvmField val camera: MapCamera,
    @JvmField val layers: List<TileLayer>,
    @JvmField val bitmaps: Map<String, ImageBitmap>,
    @JvmField val width: Double,
    @JvmField val height: Double,
    @JvmField val model: RoundMapModel,
    @JvmField val pointColors: Map<PointMark, PointColors>,
    val hereColor: Color,
    @JvmField val measurer: TextMeasurer,
    @JvmField val numberStyle: TextStyle,
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            // Every tile is scaled using the first tile's zoom level. With no tiles, z falls back
            // to 0 and the tile loop draws nothing.
            val z: Int = tiles.firstOrNull()?.z ?: 0
            val zoom: Double = camera.zoom
            // Tiles may be of another zoom level than the camera; scale them to fit.
            val scale: Double = 2.0.pow(zoom - z)
            // Example: camera zoom 14.5 over z = 14 tiles gives a scale of about 1.414 and tilePx
            // = round(362.04) + 1 = 363. The extra pixel makes neighbouring tiles overlap, so
            // rounded offsets leave no gap between them.
            val tilePx: Int = (scale * 256.0).roundToInt() + 1
            // Layers form the outer loop, so each layer covers all tiles before the next layer is
            // drawn over it. A tile whose URL has no bitmap is skipped, which leaves that square
            // showing what lies beneath.
            for (layer in layers) {
                for (key in tiles) {
                    val bitmap = bitmaps[layer.url(key.z, key.x, key.y)] ?: continue
                    val worldCenter = camera.center
                    // This is the tile's offset from the camera centre at zoom z, scaled to screen
                    // pixels. The vertical offset below repeats it with key.y. Both are added to
                    // half the canvas size, so the camera centre lands in the middle of the
                    // canvas.
                    val dx = (key.column * 256.0 - 2.0.pow(z) * worldCenter.x) * scale
                    drawImage(
                        bitmap,
                        dstOffset = IntOffset(
                            (width / 2.0 + dx).roundToInt(),
                            (height / 2.0 + (key.y * 256.0 - 2.0.pow(z) * worldCenter.y) * scale).roundToInt(),
                        ),
                        dstSize = IntSize(tilePx, tilePx),
                    )
                }
            }

            val label = MapCanvasLabelDraw(measurer, numberStyle)
            val shade = Color.Black.copy(alpha = 0.55f)

            for (point in model.points) {
                // Points with no radius, or a radius of zero or less, get no circle.
                val radiusM = point.radiusM?.takeIf { it > 0.0 } ?: continue
                val fill = pointColors.getValue(point.mark).fill
                // Radius in metres converted to pixels at the point's latitude.
                val radiusPx = (2.0.pow(zoom) * 256.0
                        / (cos(point.lat * PI / 180.0) * 4.0075016686E7)
                        * radiusM).toFloat()
                // radiusPx doubles with each zoom step. Because cos 60° = 0.5, it is also twice as
                // large at 60° latitude as at the equator. A faint fill goes down first, and the
                // full-colour outline is drawn over it.
                drawCircle(
                    fill.copy(alpha = 0.18f),
                    radiusPx,
                    drawRound(camera, width, height, point.lat, point.lng),
                )
                val circleCenter = drawRound(camera, width, height, point.lat, point.lng)
                drawCircle(fill, radiusPx, circleCenter, style = Stroke(width = GuardSize.stroke.toPx()))
            }

            val points = model.points
            // Each consecutive pair of points forms one segment, so n points give n − 1 segments
            // and fewer than two give none. The starting point alone sets the style: solid after
            // Confirmed or Queued, dashed otherwise.
            for ((from, to) in points.zipWithNext()) {
                val solid = from.mark == PointMark.Confirmed || from.mark == PointMark.Queued
                val path = Path()
                path.moveTo(
                    drawRound(camera, width, height, from.lat, from.lng).x,
                    drawRound(camera, width, height, from.lat, from.lng).y,
                )
                path.lineTo(
                    drawRound(camera, width, height, to.lat, to.lng).x,
                    drawRound(camera, width, height, to.lat, to.lng).y,
                )
                val dash: PathEffect? = if (solid) {
                    null
                } else {
                    PathEffect.dashPathEffect(floatArrayOf(GuardSpace.md.toPx(), GuardSpace.sm.toPx()), 0.0f)
                }
                // The same path is stroked twice, wide and dark first and then narrow and white,
                // which gives an outlined line. Both strokes share the dash effect, so their gaps
                // line up.
                drawPath(
                    path,
                    shade,
                    style = Stroke(
                        width = GuardSpace.sm.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = dash,
                    ),
                )
                drawPath(
                    path,
                    Color.White,
                    style = Stroke(
                        width = GuardSpace.xs.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = dash,
                    ),
                )
            }

            for (point in points) {
                val colors = pointColors.getValue(point.mark)
                val pointCenter = drawRound(camera, width, height, point.lat, point.lng)
                val isNext = point.mark == PointMark.Next
                // Next markers use radius xl minus xs instead of lg and get a white ring. Every
                // marker sits on a dark disc one stroke width wider.
                val radius = (if (isNext) GuardSpace.xl - GuardSpace.xs else GuardSpace.lg).toPx()
                drawCircle(shade, GuardSize.stroke.toPx() + radius, pointCenter)
                drawCircle(colors.fill, radius, pointCenter)
                if (isNext) {
                    drawCircle(
                        Color.White,
                        radius,
                        pointCenter,
                        style = Stroke(width = GuardSize.stroke.toPx() * 1.5f),
                    )
                }
                label(scope, point.order.toString(), pointCenter, colors.onFill)
            }

            val here: LatLng? = model.here
            // The current-position marker is drawn last, so it stays above markers and lines.
            if (here != null) {
                val hereCenter = drawRound(camera, width, height, here.lat, here.lng)
                drawCircle(hereColor.copy(alpha = 0.25f), GuardSpace.lg.toPx(), hereCenter)
                drawCircle(Color.White, GuardSize.hairline.toPx() + GuardSpace.sm.toPx(), hereCenter)
                drawCircle(hereColor, GuardSpace.md.toPx() / 2, hereCenter)
            }
        }
    }
}
