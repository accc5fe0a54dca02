package com.ralbedor.guard.n1.porter

/** What we captured about who authorized the visitor — whatever the porter filled in. */
data class Authorizer(
    val unitLabel: String?,
    val name: String?,
    val method: String?,
    val docType: String?,
    val docNumber: String?,
) {
    /**
     * The chips for the visitor trace: the unit (only when [titleCase]), the
     * name, the doc line (only when a name is given) and the method.
     * Empty tokens drop.
     */
    fun parts(titleCase: Boolean): List<AuthPart> = listOfNotNull(
        unitLabel?.trim()?.takeIf { titleCase && it.isNotEmpty() }?.let {
            // The unit chip shows only in title-case mode. A null or whitespace-only label is
            // skipped, so UnitName.of always gets trimmed, non-empty text.
            AuthPart(UnitName.of(it, "Depto"), missing = false)
        },
        name?.trim()?.takeIf { it.isNotEmpty() }?.let { AuthPart(it, missing = false) },
        // The doc line only shows when the authorizer is named; without a
        // doc type it is read as a RUT.
        name?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { EntryGaps.of(docType ?: "rut", docNumber.orEmpty()) }
            ?.let { AuthPart(it.text, missing = it.missing) },
        AuthMethod.fromWire(method)?.let { AuthPart(it.label, missing = false) },
    )
}
