/*
 * Holds one checklist item's label, required flag, checked state and note.
 */
package com.ralbedor.guard.n1.postorder

data class ChecklistAnswer(
    val itemId: String,
    val label: String,
    val required: Boolean,
    val checked: Boolean,
    val note: String,
)
