package com.ralbedor.guard.n1.threads

import com.ralbedor.guard.n1.api.ThreadReactionDto

/**
 * The closed reaction set plus the encoder for a message's stored reactions:
 * only reactions from the set with count > 0 are kept, joined by commas.
 */
internal object Reactions {
    /**
     * Matching is by exact string, so a heart without the trailing variation selector is not in
     * the set.
     */
    val ALL = listOf("👍", "❤️", "😂", "😮", "🙏", "✅")
    /**
     * Each kept reaction as "emoji:count:mine" (mine 1 or 0), the form [ThreadUiMapper] reads.
     * Keeps list order and any duplicates. [👍 count 2 mine, 🎉 count 1, ❤️ count 0] gives "👍:2:1",
     * and an empty list gives "".
     */
    fun encode(reactions: List<ThreadReactionDto>): String =
        reactions.filter { it.emoji in ALL && it.count > 0 }
            .joinToString(",") { "${it.emoji}:${it.count}:${if (it.mine) 1 else 0}" }
}
