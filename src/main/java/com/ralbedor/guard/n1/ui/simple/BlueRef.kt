/*
 * Singleton reference to CategoryTiles' blue property; get casts its receiver and calls the blue
 * getter directly.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.CategoryTiles
import kotlin.jvm.internal.PropertyReference1Impl

public object BlueRef : PropertyReference1Impl(CategoryTiles::class.java, "blue",
        "getBlue()Lcom/ralbedor/guard/n1/ui/TileColors;", 0) {

    override fun get(receiver: Any?): Any? = (receiver as CategoryTiles).blue
}
