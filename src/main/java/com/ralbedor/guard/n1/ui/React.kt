package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef

/** Toggle an emoji reaction on the message `localId`. */
internal suspend fun ThreadsViewModel.react(acct: String, ref: ThreadRef, localId: String, emoji: String) =
    repo.react(api, acct, ref, localId, emoji)
