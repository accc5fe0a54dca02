package com.ralbedor.guard.n1.porter

import java.net.URLDecoder

/**
 * Parses the barcode payload of a Chilean ID card: the RUN (from a `RUN=` key or a
 * leading number) and the name from the `APELLIDOS=` and `NOMBRES=` keys, with
 * accents percent-encoded.
 */
internal object CedulaBarcode {
    private val RUN_KEY = Regex("""(?:^|[?&;\s])RUN=([0-9.]{1,10}-?[0-9Kk])(?![0-9A-Za-z])""")
    /**
     * Fallback when there is no RUN key: leading whitespace, NULs and zeros are skipped before
     * seven to nine digits.
     */
    private val LEADING_RUN = Regex("""^[\s\u0000]*0*([0-9]{7,9}-?[0-9Kk])(?![0-9A-Za-z])""")
    private val SURNAMES_KEY = Regex("""(?:^|[?&;])APELLIDOS?=([^&;]*)""")
    private val GIVEN_KEY = Regex("""(?:^|[?&;])NOMBRES?=([^&;]*)""")

    fun parse(raw: String): IdCardReading? {
        val rawRun = RUN_KEY.find(raw)?.groupValues?.get(1)
            ?: LEADING_RUN.find(raw)?.groupValues?.get(1)
            ?: return null
        val normalized = rawRun.replace(".", "").replace("-", "")
        // Dots and dash are dropped, and then the last character is split off as the check digit,
        // so "12.345.678-5" becomes "12345678-5".
        val rut = Rut.parse("${normalized.dropLast(1)}-${normalized.last()}") ?: return null
        val given = GIVEN_KEY.find(raw)?.groupValues?.get(1)?.let(::decode)
        val surnames = SURNAMES_KEY.find(raw)?.groupValues?.get(1)?.let(::decode)
        // A joined name shorter than two characters is treated as absent.
        val fullName = listOfNotNull(given, surnames).joinToString(" ").trim()
            .takeIf { it.length >= 2 }?.let(IdCardParser::titleCase)
        return IdCardReading(rut = rut, name = fullName)
    }

    // A malformed percent escape keeps the raw value.
    private fun decode(value: String) =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value).trim()
}
