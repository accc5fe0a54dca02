/*
 * One household member: name, document type and number, with optional relation, photo ETag and
 * phone.
 */
package com.ralbedor.guard.n1.porter

data class HouseholdPerson(
    val id: String,
    val fullName: String,
    val docType: DocType,
    val docNumber: String,
    val relation: String?,
    val photoEtag: String?,
    val phone: String?,
)
