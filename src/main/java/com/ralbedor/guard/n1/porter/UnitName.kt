package com.ralbedor.guard.n1.porter

/**
 * Display name of a unit: a leading "departamento"/"depto"/"dpto" word is
 * dropped, and a remainder that does not begin with a word of its own gets
 * the given prefix in front.
 */
internal object UnitName {
    fun of(label: String, prefix: String?): String {
        val bare = DEPTO_WORD.replaceFirst(label, "")
        // For example, "Depto 101" with prefix "Apt" gives "Apt 101", while "Casa 5" is kept as
        // is. A remainder like "B12" lacks an own word and gets the prefix.
        if (bare.isEmpty() || OWN_WORD.containsMatchIn(bare)) return bare
        return "$prefix $bare"
    }

    // The apartment word, followed by a dot, whitespace, or directly a digit.
    val DEPTO_WORD = Regex("^(?:departamento|depto|dpto)(?:\\.\\s*|\\s+|(?=\\d))", RegexOption.IGNORE_CASE)

    // A leading word of at least two letters, not running into a letter or digit.
    val OWN_WORD = Regex("^\\p{L}{2,}(?![\\p{L}\\d])")
}
