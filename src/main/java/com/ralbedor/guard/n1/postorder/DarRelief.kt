/*
 * Names the relieving guard, with an optional relief time and note.
 */
package com.ralbedor.guard.n1.postorder

data class DarRelief(
    val guardName: String,
    val at: String?,
    val note: String?,
)
