package com.ralbedor.guard.n1.outbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Ids of the rounds whose close the server confirmed. */
object RoundCloses {
    // ids and confirmed are one flow, starting empty; writing ids changes what confirmed shows.
    val ids: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
    val confirmed: StateFlow<Set<String>> = ids
}
