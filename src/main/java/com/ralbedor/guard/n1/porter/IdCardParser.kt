package com.ralbedor.guard.n1.porter

/**
 * Helpers for extracting the RUN and name fields from OCR text of a
 * Chilean ID card.
 */
abstract class IdCardParser private constructor() {
    companion object {
        /**
         * First form: 1–2, 3 and 3 character groups split by dot, comma or space, with an optional
         * dash, e.g. 12.345.678-5. Second form: 7–8 bare characters with a required dash.
         * Lookarounds stop matches inside longer tokens.
         */
        @JvmField
        val RUN =
            (
                // Dotted/spaced or bare body plus check digit; the groups also
                // accept OCR-confusable letters (O, o, I, l, S, B, Z).
                "(?<![0-9A-Za-z])([0-9OoIlSBZ]{1,2})(?:\\s?[.,]\\s?|\\s)([0-9OoIlSBZ]{3})" +
                    "(?:\\s?[.,]\\s?|\\s)([0-9OoIlSBZ]{3})\\s?[-–—]?\\s?([0-9KkOoIlSBZ])" +
                    "(?![0-9A-Za-z])|(?<![0-9A-Za-z.])([0-9OoIlSBZ]{7,8})\\s?[-–—]" +
                    "\\s?([0-9KkOoIlSBZ])(?![0-9A-Za-z])"
            ).toRegex()

        /**
         * Word boundaries keep RUN or RUT from matching inside longer words.
         */
        @JvmField
        val RUN_LABEL = "\\bRU[NT]\\b".toRegex(RegexOption.IGNORE_CASE)

        /** Bare body+check fragment directly after a "RUN"/"RUT" label. */
        @JvmField
        val LABELLED_BARE =
            "\\G[\\s:.]*([0-9OoIlSBZ]{7,8})\\s?[-–—]?\\s?([0-9KkOoIlSBZ])(?![0-9A-Za-z])".toRegex()

        @JvmField
        val NAME_LINE = "^[\\p{L}][\\p{L}'’ \\-]*$".toRegex()

        @JvmField
        val OTHER_LABEL =
            (
                "^(NACIONALIDAD|SEXO|FECHA|N[UÚ]MERO|N[º°O]\\b|RU[NT]\\b|FIRMA|" +
                    "DOCUMENTO|CEDULA|C[EÉ]DULA|REP[UÚ]BLICA|SERVICIO|NACIMIENTO|" +
                    "PROFESI[OÓ]N|LUGAR|ESTADO)"
            ).toRegex(RegexOption.IGNORE_CASE)

        /**
         * Splits off a leading 5–10 character word and any dots or colons after it.
         */
        @JvmField
        val LABEL_WORD = "^\\s*([\\p{L}0-9]{5,10})[.:：]*\\s*(.*)$".toRegex()

        /** Canonical RUN from body and check fragments, repairing OCR confusions. */
        @JvmStatic
        fun canonicalRun(
            chip1: String,
            chip2: String,
        ): String? =
            Rut.parse("${toDigits(chip1)}-${toDigits(chip2.uppercase())}")

        /** Digit → letter it is often confused with. */
        @JvmField
        val LETTER_FOR_DIGIT = mapOf('0' to 'O', '1' to 'I', '5' to 'S', '8' to 'B')

        /** Letter → digit it is often misread for. */
        @JvmField
        val DIGIT_FOR_LETTER = mapOf('O' to '0', 'I' to '1', 'L' to '1', 'S' to '5', 'B' to '8', 'Z' to '2')

        /** Maps confusable letters back to digits; keeps K as the check-digit marker. */
        @JvmStatic
        fun toDigits(fragment: String): String =
            fragment
                .map { c ->
                    if (c == 'K') {
                        'K'
                    } else {
                        // Lowercase confusables map too, but lowercase k does not, so callers
                        // uppercase check fragments.
                        DIGIT_FOR_LETTER[c.uppercaseChar()] ?: c
                    }
                }.joinToString("")

        /** Normalises a candidate name line; null if it has digits, too few letters, or isn't name-shaped. */
        @JvmStatic
        fun cleanName(raw: String): String? {
            // Checked before cleaning, which would turn digits into spaces.
            if (raw.any { it.isDigit() }) return null
            // Other symbols become spaces and runs collapse, so "SOTO/ ROJAS" becomes "SOTO
            // ROJAS".
            val letters =
                raw.replace(Regex("[^\\p{L}'’ \\-]"), " ")
                    .trim()
                    .split(Regex("\\s+"))
                    .filter { it.isNotEmpty() }
                    .joinToString(" ")
            val letterCount = letters.count { it.isLetter() }
            // Fewer than two letters, including an empty result, is rejected.
            return if (letterCount >= 2 && NAME_LINE.matches(letters)) letters else null
        }

        /** Title-cases each whitespace-separated word. */
        @JvmStatic
        internal fun titleCase(value: String): String =
            value
                .trim()
                .split(Regex("\\s+"))
                .joinToString(" ") { word ->
                    word.lowercase().replaceFirstChar { it.uppercase() }
                }
    }

    /** The name fields of the card's printed side, with the label spellings that mark each. */
    enum class Field(val spellings: List<String>) {
        Surnames(listOf("APELLIDOS", "APELLIDO")),
        Given(listOf("NOMBRES", "NOMBRE")),
    }
}
