/*
 * Second singleton reference to the teal property, matching TealRef1 in owner class, name and
 * getter signature.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.CategoryTiles
import kotlin.jvm.internal.PropertyReference1Impl

public object TealRef2 : PropertyReference1Impl(CategoryTiles::class.java, "teal",
        "getTeal()Lcom/ralbedor/guard/n1/ui/TileColors;", 0) {

    override fun get(receiver: Any?): Any? = (receiver as CategoryTiles).teal
}
