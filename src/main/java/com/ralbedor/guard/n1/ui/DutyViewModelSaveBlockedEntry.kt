/*
 * Validates the operator's reason for letting a flagged entry through, then saves that entry's
 * draft and hit through porteria.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.flow.update

/**
 * Persist the forced allow of a flagged entry. Returns false when there is no warning or the
 * reason is invalid, otherwise the result of save.
 *
 * The reason is trimmed and must be non-blank and at most 500 characters. Never throws for an
 * empty field — it surfaces an error instead.
 */
internal suspend fun DutyViewModel.saveBlockedEntry(reason: String): Boolean {
    val flagged = porteria._state.value.blockedWarning ?: return false
    // Trim, reject blank and over-500 WITHOUT throwing.
    val trimmed = reason.trim()
    if (trimmed.isEmpty() || trimmed.length > 500) {
        porteria._state.update { it.copy(formError = "Escribe por qué dejas entrar a esta persona") }
        return false
    }
    // The warning is cleared before save runs, so it is gone even when save returns false; a
    // rejected reason leaves it in place for another try.
    porteria._state.update { it.copy(blockedWarning = null) }
    val ev = flagged.hit
    return porteria.save(flagged.draft, ev, trimmed, false)
}
