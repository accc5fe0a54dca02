package com.ralbedor.guard.n1.notices

/** Display state for the notices screen. */
data class NoticesUiState(
    val notices: List<BuildingNotice> = emptyList(),
    val fetchedAt: String? = null,
    val offline: Boolean = false
)
