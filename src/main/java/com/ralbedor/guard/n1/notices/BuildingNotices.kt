package com.ralbedor.guard.n1.notices

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The building notices of the guard's site: [refresh] asks [feed] for the current notices and
 * caches them in [store] for the account; when the feed fails, the last notices stay, marked
 * offline. One refresh runs at a time.
 */
class BuildingNotices(
    private val accountId: () -> String,
    /** The site's current notices, or null when the server could not be asked. */
    private val feed: suspend () -> List<BuildingNotice>?,
    private val store: NoticeStore,
    private val onChanged: () -> Unit,
    private val nowIso: () -> String,
) {
    private val noticesState = MutableStateFlow(NoticesUiState())
    val state: StateFlow<NoticesUiState> = noticesState.asStateFlow()
    private val lock = Mutex()

    suspend fun refresh() {
        lock.withLock {
            val account = accountId()
            val notices = feed()
            noticesState.value = if (notices == null) {
                noticesState.value.copy(offline = true)
            } else {
                NoticesUiState(notices = notices, fetchedAt = nowIso(), offline = false)
                    .also { store.save(account, it) }
            }
        }
        onChanged()
    }

    /** Drops the notices shown, when the guard signs out or the profile changes. */
    fun forget() {
        noticesState.value = NoticesUiState()
        onChanged()
    }
}
