package com.ralbedor.guard.n1.ui

/**
 * The category-tile palette.
 */
data class CategoryTiles(
    val teal: TileColors,
    val amber: TileColors,
    val blue: TileColors,
    val slate: TileColors,
    val star: TileColors,
)
