/*
 * Replaces the held ID photo state with its dropped() result and then hands the captured draft,
 * unchanged, to onDraft. Both variant branches run the same two steps, so variant does not change
 * what happens.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.OnlineIdPhoto
import com.ralbedor.guard.n1.porter.PorterDraft

class VisitFormKtExternalSyntheticLambda46(
    val onDraft: (PorterDraft) -> Unit,
    val draft: PorterDraft,
    val photo: MutableState<OnlineIdPhoto>,
    val variant: Int,
) : () -> Unit {

    override fun invoke() {
        when (variant) {
            0 -> {
                photo.value = photo.value.dropped()
                onDraft(draft)
            }
            else -> {
                photo.value = photo.value.dropped()
                onDraft(draft)
            }
        }
    }
}
