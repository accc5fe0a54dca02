package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.incident.CentralPhoneRules
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.postorder.PostOrderLogic
import com.ralbedor.guard.n1.postorder.SavedPostOrder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

// Fetch the current post order for the site and settle it into the duty state.
// Only a 404 whose message starts with `post_order_not_found` clears the saved
// order; any other error keeps it, shows the error and falls back to the saved
// copy for this site.
internal suspend fun DutyViewModel.loadCurrentPostOrder(siteId: String, account: String) {
        // Only the network call runs on IO; the checks and state updates below run back on the
        // caller's context.
        val result = withContext(Dispatchers.IO) { fetchCurrentPostOrder(siteId) }
        // The worker may have gone off duty or switched account while the fetch
        // was in flight; only settle if the duty site and account still match.
        if (ownedDuty()?.siteId != siteId || accountId() != account) return
        when (result) {
            is ApiResult.Ok -> {
                val remote = (result.value as PostOrder)
            // An order for another site is refused: nothing is saved and only the
            // on-screen order is dropped, with an error.
            if (remote.siteId != siteId) {
                _state.update {
                    it.copy(
                        postOrder = null, postOrderNone = false, postOrderFromPhone = false,
                        postOrderError = "La orden recibida es de otro edificio",
                    )
                }
                return
            }
                // Central phone taken from the fetched order's body; a blank one
                // removes the stored entry.
            val central = CentralPhoneRules.fromPostOrder(remote.body)
                // Store the central phone and save the order on IO.
            withContext(Dispatchers.IO) {
                // The whole Ok result is passed rather than remote; storeCentralPhone casts its
                // value to PostOrder again.
                storeCentralPhone(account, siteId, result, central)
            }
                    // Reconcile the fetched order against the stored ack records,
                    // then settle the ack notice.
                    _state.update {
                        // withAckNoticeSettled receives the already updated copy, so it sees the
                        // new order and central phone.
                        withAckNoticeSettled(it.copy(
                            postOrder = PostOrderLogic.reconcile(remote, it.postOrderAckRecords),
                            postOrderNone = false,
                            postOrderFromPhone = false,
                            postOrderError = null,
                            centralPhone = central,
                        ))
                    }
            }
            is ApiResult.Err -> when {
                // Backend confirmed no published order for this site: drop the saved state.
                result.status == 404 && result.message.orEmpty().startsWith("post_order_not_found") -> {
                    withContext(Dispatchers.IO) {
                        // The saved state is overwritten with no order before the screen is marked
                        // as having none.
                        clearSavedPostOrder(account, siteId)
                    }
                    _state.update {
                        it.copy(
                            postOrder = null, postOrderFromPhone = false, postOrderNone = true,
                            postOrderError = null,
                        )
                    }
                }
                else -> {
                    // The saved copy is read from disk, on IO, only when the
                    // on-screen order isn't for this site and none was reported.
                    val localRecord = _state.value.postOrder
                    // Example: if the screen already shows this site's order, or postOrderNone is
                    // true, there is no disk read, saved is null, and the screen keeps what it
                    // has.
                    val saved: SavedPostOrder? = if (localRecord?.siteId != siteId && !_state.value.postOrderNone) {
                        withContext(Dispatchers.IO) {
                            readSavedPostOrder(account, siteId)
                        }
                    } else {
                        null
                    }
                    // Settle only if the duty site and account still match.
                    if (ownedDuty()?.siteId != siteId || accountId() != account) return
                    // Only a saved copy tagged for this site counts; its order must be
                    // for this site too and is reconciled against the ack records.
                    _state.update {
                        // Records are read inside the update lambda, so reconciliation uses the
                        // ack records current at update time.
                        val records = it.postOrderAckRecords
                        val local = saved?.takeIf { s -> s.siteId == siteId }?.let { s ->
                            val savedOrder = s.order
                            // A saved copy with no order stands for none reported; one whose order
                            // names another site is dropped as if it were absent.
                            when {
                                savedOrder == null -> s
                                savedOrder.siteId != siteId -> null
                                else -> SavedPostOrder(s.siteId, PostOrderLogic.reconcile(savedOrder, records), s.savedAtEpochMs)
                            }
                        }
                        // Example: a saved copy with a null order while the screen shows another
                        // site's order gives postOrder null, postOrderNone true and
                        // postOrderFromPhone true, with the error still set.
                        it.copy(
                            postOrder = local?.order ?: it.postOrder?.takeIf { o -> o.siteId == siteId },
                            postOrderFromPhone = local != null || it.postOrderFromPhone,
                            postOrderNone = if (local != null) local.order == null else it.postOrderNone,
                            postOrderError = GuardErrorText.sentence(GuardOp.PostOrder, result.status, result.message),
                        )
                    }
                }
            }
        }
    }
