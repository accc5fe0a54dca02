package com.ralbedor.guard.n1.ui

/** Reads the value stored under [siteId] in the central phones preferences. Null when the id or
 * the stored value is blank, or when the read fails. */
internal fun DutyViewModel.storedSiteValue(siteId: String?): String? =
    runCatching { siteId?.takeIf { it.isNotBlank() }?.let { centralPhones.prefs.getString(it, null) } }.getOrNull()?.takeIf { it.isNotBlank() }
