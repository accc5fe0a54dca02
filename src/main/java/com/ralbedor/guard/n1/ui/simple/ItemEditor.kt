package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.porter.HouseholdFields

// ─────────────────────────────── Hoja de edición ──────────────────────────────

data class ItemEditor(
    val unitId: String,
    val kind: EditKind,
    val itemId: String? = null,
    val current: HouseholdFields? = null,
)
