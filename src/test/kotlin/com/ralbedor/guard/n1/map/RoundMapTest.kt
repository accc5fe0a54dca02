package com.ralbedor.guard.n1.map

import org.junit.Assert.assertEquals
import org.junit.Test

class RoundMapTest {
    @Test
    fun worldPixelsAndTheFittedCamera() {
        assertEquals(WorldPx(128.0, 128.0), LatLng(0.0, 0.0).world())
        // A single point cannot be spread out, so the zoom stops at the cap.
        val one = fit(listOf(WorldPx(10.0, 20.0)), 400.0, 800.0, 16.0, 16.0)
        assertEquals(MapCamera(WorldPx(10.0, 20.0), 19.0), one)
        // 256 usable px over a span of 1 is zoom 8.
        val two = fit(listOf(WorldPx(0.0, 0.0), WorldPx(1.0, 1.0)), 288.0, 10_000.0, 16.0, 16.0)
        assertEquals(8.0, two.zoom, 1e-9)
        assertEquals("https://t/3/5/7.png", TileLayer("https://t/{z}/{x}/{y}.png", "").url(3, 5, 7))
    }
}
