package com.ralbedor.guard.n1.notices

/** A building notice shown to the guard. */
data class BuildingNotice(
    val id: String,
    val title: String,
    val body: String,
    val endsAt: String?,
    val publishedAt: String
)
