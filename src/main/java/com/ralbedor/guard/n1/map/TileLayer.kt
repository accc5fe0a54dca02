/*
 * A tile source that builds each tile URL by filling the {z}, {x} and {y} placeholders in its
 * template.
 */
package com.ralbedor.guard.n1.map

data class TileLayer(val template: String, val credit: String) {
    fun url(z: Int, x: Int, y: Int) =
        template.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
}
