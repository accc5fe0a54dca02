package com.ralbedor.guard.n1.porter

/**
 * RUT/RUN chileno: validar con dígito verificador (módulo 11) y formatear.
 * La forma canónica es sin puntos y con guion ("12345678-9"); el usuario lo
 * TIPEA con puntos ("12.345.678-9") vía [asYouType].
 *
 * [parse] valida y devuelve el canónico; [normalize] deja la forma canónica
 * sin validar; [format] arma el display con puntos.
 */
object Rut {
    // Cuerpo de 1 a 8 dígitos, guion y DV (dígito o K).
    val CANONICAL = Regex("""^(\d{1,8})-([0-9K])$""")

    /** Quita puntos y espacios, pasa a mayúsculas, separa cuerpo y DV (por el
     *  guion o, sin guion, por el último carácter) y quita los ceros a la
     *  izquierda del cuerpo. No valida el DV. */
    fun normalize(value: String): String {
        val clean = value.uppercase().replace(Regex("[.\\s]"), "")
        // Empty input yields "-", which CANONICAL then rejects.
        val (body, dv) = if ('-' in clean) clean.substringBefore('-') to clean.substringAfter('-')
        else clean.dropLast(1) to clean.takeLast(1)
        // The lookahead keeps one zero, so an all-zero body becomes "0" instead of empty.
        return body.replace(Regex("""^0+(?=\d)"""), "") + "-" + dv
    }

    /** Valida [value] con el módulo 11 y devuelve su forma canónica, o null si
     *  no es un RUN válido. */
    fun parse(value: String): String? {
        val canonical = normalize(value)
        val match = CANONICAL.matchEntire(canonical) ?: return null
        val body = match.groupValues[1]
        val dv = match.groupValues[2]
        // Pesos 2..7 desde el último dígito del cuerpo, cíclicos.
        var sum = 0
        var weight = 2
        for (i in body.lastIndex downTo 0) {
            sum += body[i].digitToInt() * weight
            weight = if (weight == 7) 2 else weight + 1
        }
        // Mod 11 check: body 12345678 weighs to a sum of 138, and 138 % 11 = 6, so the DV is 11 -
        // 6 = 5. Remainder 0 gives 11, written "0"; remainder 1 gives 10, written "K".
        val expected = when (val rest = 11 - sum % 11) {
            10 -> "K"
            11 -> "0"
            else -> rest.toString()
        }
        return if (expected == dv) canonical else null
    }

    /** True si [value] es un RUN válido (dígito verificador correcto). */
    fun isValid(value: String): Boolean = parse(value) != null

    /** Display de un RUN canónico: cuerpo con puntos de miles — "12.345.678-9".
     *  Si [canonical] no es canónico, lo devuelve sin cambios. */
    fun format(canonical: String): String {
        val match = CANONICAL.matchEntire(canonical) ?: return canonical
        return groupDots(match.groupValues[1]) + "-" + match.groupValues[2]
    }

    private fun groupDots(digits: String): String =
        digits.reversed().chunked(3).joinToString(".").reversed()

    /** Re-formatea [value] con el cursor al final; devuelve sólo el texto. */
    fun asYouType(value: String): String = asYouType(value.length, value).first

    /** Re-formateo mientras el usuario TIPEA: puntea el cuerpo y separa el
     *  último carácter como DV con un guion (hasta 9 caracteres en total). Una
     *  entrada terminada en guion con sólo dígitos se trata como cuerpo entero
     *  (hasta 8 dígitos) y conserva el guion final. Devuelve el texto y el
     *  cursor remapeado contando los dígitos/K antes del cursor (sin los ceros
     *  a la izquierda); en el caso del guion final, el cursor va al final. */
    fun asYouType(cursor: Int, value: String): Pair<String, Int> {
        val oldDigits = digitsAndK(value)
        val oldTail = oldDigits.trimStart('0')   // sin ceros a la izquierda
        // A trailing hyphen after digits only means the body is finished; without this check its
        // last digit would be split off as the DV.
        val pureBodyEdit = value.trimEnd().endsWith("-") &&
            oldTail.isNotEmpty() && oldTail.all(Char::isDigit)
        // Cuerpo (y DV) que quedan en el texto nuevo, sin separadores.
        val canon = if (pureBodyEdit) oldTail.take(8)
            else (oldTail.dropLast(1).filter { it.isDigit() } + oldTail.takeLast(1)).take(9)
        val text = if (pureBodyEdit) groupDots(canon) + "-"
            else if (canon.length < 2) canon else groupDots(canon.dropLast(1)) + "-" + canon.last()
        // Digits and K before the cursor, minus the leading zeros dropped from the text, clamped
        // so it never passes the new canonical length.
        val kept = (digitsAndK(value.take(cursor.coerceIn(0, value.length))).length -
            (oldDigits.length - oldTail.length)).coerceIn(0, canon.length)
        var newCursor = 0
        var matched = 0
        // Step over dots and hyphens until kept characters are passed, so the cursor lands right
        // after the same digit it followed before.
        while (newCursor < text.length && matched < kept) {
            if (text[newCursor] != '.' && text[newCursor] != '-') matched++
            newCursor++
        }
        if (pureBodyEdit) newCursor = text.length  // el cursor queda al final del texto
        return text to newCursor
    }

    /** Dígitos y K de [raw] (en mayúsculas), en orden; descarta todo lo demás. */
    fun digitsAndK(raw: String): String =
        raw.uppercase().filter { it.isDigit() || it == 'K' }

    /** Dígitos y K de [raw] (en mayúsculas), en orden; descarta todo lo demás. */
    fun editedDigitsAndK(raw: String): String =
        raw.uppercase().filter { it.isDigit() || it == 'K' }

}
