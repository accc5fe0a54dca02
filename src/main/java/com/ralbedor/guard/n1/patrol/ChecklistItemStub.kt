/*
 * Checklist entry with an id, a label and a required flag.
 */
package com.ralbedor.guard.n1.patrol

data class ChecklistItemStub constructor(val id: String, val label: String, val required: Boolean)
