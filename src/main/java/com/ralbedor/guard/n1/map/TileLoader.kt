package com.ralbedor.guard.n1.map

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Where the tile bytes come from.
 *
 * null means "not available".
 */
fun interface TileLoader {
    suspend fun load(url: String): ImageBitmap?
}
