package com.ralbedor.guard.n1.porter

/** A gate or door of the site. */
data class AccessPoint(val id: String, val name: String, val note: String? = null)
