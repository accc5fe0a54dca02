package com.ralbedor.guard.n1.ui

/**
 * Destino del SOS central: el teléfono del central con su contador, o null si no aplica.
 */
internal fun sosTargetOrNull(
    readyOrAllowlisted: Boolean,
    sosCentralPhone: String?,
    refusedCount: Int,
): Pair<String, Int>? = sosCentralPhone?.takeIf { readyOrAllowlisted }?.let { it to refusedCount }
