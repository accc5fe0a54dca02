package com.ralbedor.guard.n1.map

/** Capa de fondo del mapa de la ronda: satelital o de calles (RoundBasemaps.satellite / street). */
enum class MapLayer { Satellite, Street }
