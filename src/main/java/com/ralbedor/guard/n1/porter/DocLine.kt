package com.ralbedor.guard.n1.porter

/** A document line: its text, and whether the document number is missing. */
data class DocLine(val text: String, val missing: Boolean) {
    /**
     * Expects dots removed and an uppercase K, so "12.345.678-k" does not match.
     */
    companion object {
        /** A canonical Chilean RUT: up to eight digits, a dash and a check digit (0-9 or K). */
        val CANONICAL: Regex = Regex("""^\d{1,8}-[0-9K]$""")
    }
}
