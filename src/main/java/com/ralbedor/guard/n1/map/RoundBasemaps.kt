package com.ralbedor.guard.n1.map

/**
 * The round map's basemaps, each a list of tile layers drawn in order: satellite imagery with
 * place names over it, or the street map.
 */
object RoundBasemaps {
    val satellite: List<TileLayer> = listOf(
        TileLayer("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}", "Esri, Maxar"),
        TileLayer("https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/{z}/{y}/{x}", "Esri"),
    )
    val street: List<TileLayer> = listOf(
        TileLayer("https://tile.openstreetmap.org/{z}/{x}/{y}.png", "© OpenStreetMap"),
    )
}
