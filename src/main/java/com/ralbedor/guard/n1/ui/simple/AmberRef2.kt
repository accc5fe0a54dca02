/*
 * Another singleton reference to CategoryTiles' amber property, identical to AmberRef1 in owner
 * class, name, signature and getter.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.CategoryTiles
import kotlin.jvm.internal.PropertyReference1Impl

public object AmberRef2 : PropertyReference1Impl(CategoryTiles::class.java, "amber",
        "getAmber()Lcom/ralbedor/guard/n1/ui/TileColors;", 0) {

    override fun get(receiver: Any?): Any? = (receiver as CategoryTiles).amber
}
