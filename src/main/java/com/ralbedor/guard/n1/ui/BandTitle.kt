package com.ralbedor.guard.n1.ui

/**
 * A band's title and subtitle, with a shorter form of the subtitle.
 */
internal data class BandTitle(
    val title: String,
    val sub: String,
    val subShort: String,
    val pending: Boolean = false,
) {
    // Hashed and printed in title, sub, pending, subShort order.
    override fun hashCode(): Int {
        // This uses the same four fields as the generated equals, so equal titles still hash
        // equally.
        var result = title.hashCode()
        result = 31 * result + sub.hashCode()
        result = 31 * result + pending.hashCode()
        return 31 * result + subShort.hashCode()
    }

    override fun toString(): String = "BandTitle(title=$title, sub=$sub, pending=$pending, subShort=$subShort)"
}
