package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.SnapshotMutationPolicy

/**
 * Considera equivalentes dos listas de acciones del pie que sólo difieren en sus callbacks `onClick`.
 */
object SameDock : SnapshotMutationPolicy<List<DockAction>> {
    override fun equivalent(
        a: List<DockAction>,
        b: List<DockAction>,
    ): Boolean {
        // Lists of different length are never equivalent.
        if (a.size != b.size) return false
        // Copying y's onClick into x leaves data-class equality comparing only the other fields.
        return a.zip(b).all { (x, y) ->
            x.copy(
                onClick = y.onClick,
            ) == y
        }
    }
}
