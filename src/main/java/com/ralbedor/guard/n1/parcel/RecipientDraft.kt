/*
 * Pairs the name read from a label with an optional matched person id.
 */
package com.ralbedor.guard.n1.parcel

data class RecipientDraft(
    val labelName: String,
    val matchedPersonId: String?,
)
