package com.ralbedor.guard.n1.map

import androidx.compose.runtime.staticCompositionLocalOf

/** Defaults to a loader that has no tiles. */
// Without a provider, every tile reads as unavailable.
val LocalTileLoader = staticCompositionLocalOf<TileLoader> { NoTiles }
