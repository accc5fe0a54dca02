package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.threads.QuickReply
import com.ralbedor.guard.n1.threads.SearchHit
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadUiMapper
import com.ralbedor.guard.n1.time.ChileTime
import java.time.Instant

/**
 * Search one thread server-side. `null` when the call fails or the server does not answer Ok.
 * A message whose timestamp fails its ISO parse is skipped, as is one with a blank body; a quick
 * reply with a blank body falls back to its chip label, and is skipped when no chip matches.
 */
internal suspend fun ThreadsViewModel.search(ref: ThreadRef, query: String): List<SearchHit>? {
    // A thrown exception becomes null, the same as a non-Ok answer, so callers cannot tell the two
    // apart.
    return runCatching { api.threadSearch(ref.path, query) }.getOrNull().let { hit ->
        when (hit) {
            is ApiResult.Ok -> {
                hit.value.messages.mapNotNull { m ->
                    val now = System.currentTimeMillis()
                    // An unparsable timestamp drops only this hit, not the whole search.
                    val at = runCatching { Instant.parse(m.capturedAt).toEpochMilli() }.getOrNull()
                        ?: return@mapNotNull null
                    // When the server omits mySide, the viewer is taken to be the guard side.
                    val isMe = m.from == (hit.value.mySide ?: "guard")
                    val body = if (m.kind == "quick") {
                        // A blank quick reply shows its chip label; an unknown chip drops the hit.
                        if (m.body.isBlank()) QuickReply.of(m.quick)?.label ?: return@mapNotNull null else m.body
                    } else {
                        m.body.ifBlank { return@mapNotNull null }
                    }
                    // Own messages carry no sender; a guard message without an author name gets
                    // the fixed label.
                    SearchHit(
                        seq = m.seq,
                        mine = isMe,
                        author = if (isMe) null else m.authorName ?: if (m.from == "guard") "Portería" else null,
                        text = body,
                        stamp = ThreadUiMapper.dayLabel(at, ChileTime.ZONE, now) +
                            " " + ThreadUiMapper.clock(at, ChileTime.ZONE),
                    )
                }
            }
            else -> null
        }
    }
}
