/*
 * Singleton reference to CategoryTiles' amber property, named by its JVM getter signature.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.CategoryTiles
import kotlin.jvm.internal.PropertyReference1Impl

public object AmberRef1 : PropertyReference1Impl(CategoryTiles::class.java, "amber",
        "getAmber()Lcom/ralbedor/guard/n1/ui/TileColors;", 0) {

    /**
     * Non-CategoryTiles receivers fail the cast.
     */
    override fun get(receiver: Any?): Any? = (receiver as CategoryTiles).amber
}
