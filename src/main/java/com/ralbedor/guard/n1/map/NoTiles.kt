package com.ralbedor.guard.n1.map

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A loader that never has a tile.
 */
object NoTiles : TileLoader {
    // Returns at once without suspending, so callers always get no tile.
    override suspend fun load(url: String): ImageBitmap? = null
}
