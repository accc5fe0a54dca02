package com.ralbedor.guard.n1.threads

/** One renderable message. */
data class MessageUi(
    val localId: String,
    /** true when the current user sent it. */
    val mine: Boolean,
    val author: String?,
    val text: String,
    val photo: Boolean,
    /** A document attachment. */
    val document: Boolean = false,
    val time: String,
    val lateNote: String?,
    val status: MessageStatus?,
    val statusLabel: String?,
    val seq: Long?,
    val replyAuthor: String?,
    val replyText: String?,
    val replySeq: Long?,
    val deleted: Boolean,
    val reactions: List<ReactionUi>,
    val canDeleteForEveryone: Boolean,
    val canEdit: Boolean,
    val edited: Boolean,
    val forwarded: Boolean,
    val location: LocationUi?,
    val durationMs: Long?,
    val mediaId: String?,
    val waveform: String? = null,
    val day: String,
)
