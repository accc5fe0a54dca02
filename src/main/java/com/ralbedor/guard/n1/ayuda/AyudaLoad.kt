package com.ralbedor.guard.n1.ayuda

import com.ralbedor.guard.n1.api.AyudaItemDto

/**
 * Load result: Ready carries an item, and Unavailable carries nothing.
 */
sealed interface AyudaLoad {
    /** [remote] tells whether [item] came from the server (true) or from the saved copy. */
    data class Ready(val item: AyudaItemDto, val remote: Boolean) : AyudaLoad

    data object Unavailable : AyudaLoad
}
