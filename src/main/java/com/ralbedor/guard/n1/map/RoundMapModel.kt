package com.ralbedor.guard.n1.map

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

data class RoundMapModel(val points: List<MapPoint>, val here: LatLng?)

/** Camera that fits [points] into a [widthPx] x [heightPx] view, keeping [padPx]
 *  free on the sides and top and [bottomPadPx] at the bottom. Zoom is capped at 19. */
fun fit(points: List<WorldPx>, widthPx: Double, heightPx: Double, padPx: Double, bottomPadPx: Double): MapCamera {
    /**
     * An empty points list throws NoSuchElementException here.
     */
    val minX = points.minOf { it.x }
    val maxX = points.maxOf { it.x }
    val minY = points.minOf { it.y }
    val maxY = points.maxOf { it.y }
    /**
     * The floor avoids dividing by zero for a single point, and zoom then stops at the 19 cap.
     */
    val spanX = max(maxX - minX, 1e-09)
    val spanY = max(maxY - minY, 1e-09)
    /**
     * E.g. 900 usable px over a span of 0.5 is a scale of 1800, so zoom is log2(1800) ≈ 10.8.
     */
    val zoom = min(
        ln(min(max(widthPx - 2 * padPx, 1.0) / spanX, max(heightPx - padPx - bottomPadPx, 1.0) / spanY)) / ln(2.0),
        19.0
    )
    // shift the center so the area between the top and bottom paddings is centered
    val centerY = (bottomPadPx - padPx) / 2.0 / 2.0.pow(zoom) + (minY + maxY) / 2.0
    return MapCamera(WorldPx((minX + maxX) / 2.0, centerY), zoom)
}

/** Web Mercator pixel position at zoom 0 (a 256 px wide world). */
fun LatLng.world(): WorldPx {
    // Clamping keeps tan finite near the poles.
    val latRad = lat.coerceIn(-85.0511, 85.0511) * PI / 180.0
    val x = (lng + 180.0) * 256.0 / 360.0
    val y = (1.0 - ln(1.0 / cos(latRad) + tan(latRad)) / PI) * 256.0 / 2.0
    return WorldPx(x, y)
}
