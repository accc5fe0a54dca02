/*
 * Singleton reference to CategoryTiles' star property, passing owner class, name and getter
 * signature to the base.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.CategoryTiles
import kotlin.jvm.internal.PropertyReference1Impl

public object StarRef : PropertyReference1Impl(CategoryTiles::class.java, "star",
        "getStar()Lcom/ralbedor/guard/n1/ui/TileColors;", 0) {

    override fun get(receiver: Any?): Any? = (receiver as CategoryTiles).star
}
