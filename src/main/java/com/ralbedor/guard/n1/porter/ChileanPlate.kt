package com.ralbedor.guard.n1.porter

/**
 * Chilean vehicle-plate shapes and look-alike character repair.
 */
internal object ChileanPlate {

    /** Letter and digit counts of a plate format, and whether its letters come from the restricted set. */
    enum class Format(val letters: Int, val digits: Int, val restricted: Boolean) {
        L4N2(4, 2, false),
        L2N4(2, 4, false),
        L3N2(3, 2, true),
        L2N3(2, 3, true),
        L4N1(4, 1, true),
    }

    /**
     * Each shape lines up by index with Format. The L2N4 shape is written as 2-2-2 so a separator
     * may also fall inside its four digits.
     */
    val SHAPES: List<Regex> = listOf(
        shape(4, 2),
        shape(2, 2, 2),
        shape(3, 2),
        shape(2, 3),
        shape(4, 1),
    )

    /**
     * Look-alike repairs: a letter read in a digit slot, and a digit read in a letter slot
     * (the restricted letter set has no O, so 0 becomes D there).
     */
    val DIGIT_FOR_LETTER: Map<Char, Char> = mapOf(
        'O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1',
        'Z' to '2', 'S' to '5', 'G' to '6', 'T' to '7', 'B' to '8',
    )

    val LETTER_FOR_DIGIT_FREE: Map<Char, Char> = mapOf('0' to 'O', '2' to 'Z', '5' to 'S', '6' to 'G', '8' to 'B')

    val LETTER_FOR_DIGIT_RESTRICTED: Map<Char, Char> = mapOf('0' to 'D', '2' to 'Z', '5' to 'S', '6' to 'G', '8' to 'B')

    /**
     * Fits [candidate] (letters+digits canonical) to [format], repairing look-alike
     * characters slot by slot; null unless it fits with at most one repair.
     */
    fun fit(candidate: String, format: Format): PlateRead? {
        // Repairs swap characters one for one and never add or drop any, so the length must match
        // exactly.
        if (candidate.length != format.letters + format.digits) return null
        var repairs = 0
        val built = buildString {
            candidate.forEachIndexed { index, ch ->
                val wantLetter = index < format.letters
                val onSide = if (wantLetter) {
                    // Restricted letter slots take only the listed consonants. A vowel, M, N or Q
                    // has no repair there and rejects the candidate.
                    ch in 'A'..'Z' && (!format.restricted || ch in "BCDFGHJKLPRSTVWXYZ")
                } else {
                    ch in '0'..'9'
                }
                if (onSide) {
                    append(ch)
                } else {
                    val repaired = if (wantLetter && format.restricted) LETTER_FOR_DIGIT_RESTRICTED[ch]
                    else if (wantLetter) LETTER_FOR_DIGIT_FREE[ch]
                    else DIGIT_FOR_LETTER[ch]
                    if (repaired == null) return null
                    repairs++
                    append(repaired)
                }
            }
        }
        // At most one look-alike repair is allowed. For example, "AB12O4" against L2N4 gives
        // "AB1204" with one repair, and two repairs return null.
        return PlateRead(built, repairs).takeIf { it.repairs <= 1 }
    }

    /**
     * Every format that the run captured by [match] fits, each with the format's rank (its
     * position in [Format]) to break ties between equally repaired readings.
     */
    fun readings(match: MatchResult): List<Pair<PlateRead, Int>> {
        val candidate = match.groupValues[1].filter { it in 'A'..'Z' || it in '0'..'9' }
        return Format.entries.mapNotNull { format -> fit(candidate, format)?.let { it to format.ordinal } }
    }

    /**
     * A shape as a zero-width lookahead capture, so every aligned run is found. Parts may be
     * separated by up to two spaces or punctuation marks, or by a single line break with
     * indentation, and the run may not be flanked by further letters or digits.
     */
    private fun shape(vararg parts: Int): Regex {
        val gap = "(?:[ \\t.,:*+\\-·•]{0,2}|[ \\t]*\\n[ \\t]*)"
        val body = buildString {
            parts.forEachIndexed { index, n ->
                if (index > 0) append(gap)
                append("[A-Z0-9]{$n}")
            }
        }
        // The lookbehind and lookahead stop a match from starting or ending inside a longer
        // letter-digit run.
        return Regex("(?<![A-Z0-9])(?=($body)(?![A-Z0-9]))")
    }
}
