/*
 * Orders tile keys nearest first, by the squared distance from each 256-pixel tile's center to the
 * point (cx, cy).
 */
package com.ralbedor.guard.n1.map

import kotlin.comparisons.compareValues
import kotlin.math.pow

private class TileDistanceComparator(private val cx: Double, private val cy: Double) : Comparator<TileKey> {
    override fun compare(a: TileKey, b: TileKey): Int {
        fun dist(t: TileKey): Double {
            // Column 2 centers at 2*256+128 = 640.
            val px = t.column * 256.0 + 128.0
            val py = t.y * 256.0 + 128.0
            return (px - cx).pow(2) + (py - cy).pow(2)
        }
        return compareValues(dist(a), dist(b))
    }
}
