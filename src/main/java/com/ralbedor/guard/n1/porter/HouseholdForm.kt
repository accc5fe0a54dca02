package com.ralbedor.guard.n1.porter

import java.io.IOException

/** Write-side validation of household form input. */
object HouseholdForm {
    /**
     * Only digits, spaces, ( ) . - and a leading + pass, so letters fail before digit extraction.
     */
    val PHONE_CHARS = Regex("^\\+?[\\d\\s().-]+$")
    val MOBILE_OR_FIXED = Regex("^[29]\\d{8}$")

    /** Validate + normalize a Chilean phone number to the form
     *  `+56 X XXXX XXXX`. Accepts `+56` followed by 9 digits, or a bare
     *  9-digit local number starting with 9 (mobile) or 2 (landline).
     *  Anything else returns null. */
    @JvmStatic
    @Throws(IOException::class)
    fun phone(text: String): String? {
        if (!PHONE_CHARS.matches(text)) return null
        val digits = text.filter { it.isDigit() }
        // Strip the +56 country code if present (11 digits starting "56"), else
        // require a bare 9-digit local number. Anything else → null.
        val local = if (digits.length == 11 && digits.startsWith("56")) digits.drop(2) else digits
        if (local.length != 9) return null
        if (!local.matches(MOBILE_OR_FIXED)) return null
        // Groups the digits as 1-4-4, so 912345678 becomes "+56 9 1234 5678".
        return "+56 ${local[0]} ${local.substring(1, 5)} ${local.substring(5)}"
    }

    /** Validate + assemble a [HouseholdFields.Person] from raw form input.
     *  The name is trimmed and whitespace-collapsed and must be 1–120 chars.
     *  A present doc must parse as a RUT (for [DocType.Rut]) or reduce to
     *  3–32 uppercase alphanumerics; a blank doc stores as "". The phone and
     *  relation are optional; a present phone must validate and a relation may
     *  be at most 40 chars. Returns null on any invalid field. */
    @JvmStatic
    @Throws(IOException::class)
    fun person(
        name: String,
        type: DocType?,
        doc: String,
        relation: String,
        phone: String,
    ): HouseholdFields.Person? {
        val cleanName = name.trim().replace(Regex("\\s+"), " ")
        // Length is checked after collapsing, so a run of spaces counts as one character.
        if (cleanName.isEmpty() || cleanName.length > 120) return null

        val cleanDoc: String = when {
            doc.isBlank() -> ""
            type == DocType.Rut -> Rut.parse(doc) ?: return null
            else -> {
                val c = doc.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
                // Keeps 3 to 32 characters, counted after punctuation and spaces are dropped.
                if (c.length < 3 || c.length >= 33) return null
                c
            }
        }
        // Phone: blank → null (optional field); present → must validate,
        // else reject.
        val cleanPhone = if (phone.isBlank()) null else this.phone(phone) ?: return null
        val r = relation.trim().ifEmpty { null }
        if (r != null && r.length > 40) return null

        return HouseholdFields.Person(cleanName, type ?: DocType.Foreign, cleanDoc, r, cleanPhone)
    }
}
