/*
 * Launches a child coroutine that calls getAuthMe on the IO dispatcher. On success, while
 * accountId() is still non-null, it sets authenticated and the returned role together in one
 * atomic state update. An Err leaves the state unchanged.
 */
package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Confirm the role from the server and flip to authenticated, unless the
 * candidate account was logged out while the request was in flight.
 */
internal fun DutyViewModel.loadSessionSite() {
    viewModelScope.launch {
        // The inner launch is a child of the outer one, so cancelling viewModelScope cancels both.
        launch {
            val me = withContext(Dispatchers.IO) { api.getAuthMe() }
            when (me) {
                is ApiResult.Ok -> if (accountId() != null) {
                    _state.update {
                        it.copy(
                            authenticated = true,
                            role = me.value.role,
                        )
                    }
                }
                is ApiResult.Err -> Unit // login succeeded; role surfaces later
            }
        }
    }
}
