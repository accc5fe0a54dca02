package com.ralbedor.guard.n1.face

/** A point in frame pixels. */
data class Point(@JvmField val x: Float, @JvmField val y: Float)

/** A face box in frame pixels; all four edges are inclusive. */
data class PixelBox(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left + 1
}
