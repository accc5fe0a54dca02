/*
 * Three outcomes of a label reading: Unread, Found with one SiteUnit and a nullable recipient, or
 * Doubt holding a list of units.
 */
package com.ralbedor.guard.n1.parcel

import com.ralbedor.guard.n1.porter.SiteUnit

sealed interface LabelReading {
    data object Unread : LabelReading
    data class Found(val unit: SiteUnit, val recipient: String?) : LabelReading
    data class Doubt(val units: List<SiteUnit>) : LabelReading
}
