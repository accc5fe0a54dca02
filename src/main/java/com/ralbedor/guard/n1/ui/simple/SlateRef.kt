/*
 * Singleton reference to the slate property of CategoryTiles.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.CategoryTiles
import kotlin.jvm.internal.PropertyReference1Impl

public object SlateRef : PropertyReference1Impl(CategoryTiles::class.java, "slate",
        "getSlate()Lcom/ralbedor/guard/n1/ui/TileColors;", 0) {

    /**
     * Casts the untyped receiver, so anything but a CategoryTiles throws.
     */
    override fun get(receiver: Any?): Any? = (receiver as CategoryTiles).slate
}
