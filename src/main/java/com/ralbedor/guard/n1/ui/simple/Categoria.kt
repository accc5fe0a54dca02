package com.ralbedor.guard.n1.ui.simple

import androidx.annotation.DrawableRes
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.CategoryTiles
import com.ralbedor.guard.n1.ui.TileColors
import kotlin.reflect.KProperty1

/** The category of a gate row: its label, icon and the tile colours it is drawn in. */
enum class Categoria(
    val label: String,
    @DrawableRes val icon: Int,
    val tile: KProperty1<CategoryTiles, TileColors>,
) {
    VISITA("Visita", R.drawable.ic_person, CategoryTiles::teal),
    FRECUENTE("Frecuente", R.drawable.ic_person, CategoryTiles::star),
    ENCOMIENDA("Encomienda", R.drawable.ic_package_2, CategoryTiles::amber),
    DELIVERY("Delivery", R.drawable.ic_local_shipping, CategoryTiles::amber),
    SERVICIO("Servicio", R.drawable.ic_group, CategoryTiles::blue),
    VEHICULO("Vehículo", R.drawable.ic_directions_car, CategoryTiles::slate),
}
