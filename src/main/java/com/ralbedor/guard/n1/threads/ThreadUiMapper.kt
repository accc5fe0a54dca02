/*
 * Turns stored thread and message rows into the display models the UI renders, with Spanish labels
 * and times in the zone taken from ChileTime. thread builds a ThreadUi by passing every message
 * row through message with the same thread row, ref and zone, so every message's read and
 * delivered marks come from that one thread row. message works out ownership, status, text,
 * timestamps, reply, reactions and edit or delete rights from a single row, and calls dayLabel for
 * the day divider. The object holds no mutable state, but the results depend on the system clock
 * at the time of the call.
 */
package com.ralbedor.guard.n1.threads

import com.ralbedor.guard.n1.time.ChileTime
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Maps the two persisted row kinds the UI observes into display models.
 */
object ThreadUiMapper {
    private val ZONE = ChileTime.ZONE
    val TIME: DateTimeFormatter = ChileTime.HH_MM
    /**
     * Day-month-year dates in es-CL with an abbreviated month, used by dayLabel for days older
     * than yesterday.
     */
    val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("es-CL"))

    /** The media kinds that carry an attachment. */
    val MEDIA_KINDS = setOf("photo", "audio", "document")

    /**
     * The clock is read once per call, so canEdit, canDeleteForEveryone and day all measure
     * against the same instant.
     */
    fun message(row: ThreadMessageRow, thread: ThreadRow?, ref: ThreadRef, zone: ZoneId = ZONE): MessageUi {
        val now = System.currentTimeMillis()
        // A row counts as the user's own unless its localId starts with "server:". Only own rows
        // get a status and a status label.
        val mine = !row.localId.startsWith("server:")
        val status: MessageStatus? = if (mine) {
            // valueOf throws IllegalArgumentException when the stored state is not a RowState
            // name.
            when (RowState.valueOf(row.state)) {
                RowState.QUEUED -> MessageStatus.Queued
                RowState.SENDING -> MessageStatus.Sending
                // A sent row always has a seq; a missing one is a corrupted row.
                RowState.SENT -> checkNotNull(row.seq) { "a stored message has a seq" }.let { seq ->
                    when {
                        // Read is tested before delivered. With peerReadSeq 7 and peerDeliveredSeq
                        // 9, seq 7 shows Read, seq 8 shows Received and seq 10 shows Sent. A null
                        // thread always gives Sent.
                        thread != null && seq <= thread.peerReadSeq -> MessageStatus.Read(seq)
                        thread != null && seq <= thread.peerDeliveredSeq ->
                            MessageStatus.Received(seq)
                        else -> MessageStatus.Sent(seq)
                    }
                }
                RowState.REFUSED -> MessageStatus.Refused(row.lastError)
            }
        } else {
            null
        }

        val capturedMs = row.capturedAtEpochMs
        // A null or unparseable createdAt gives null, which turns off the late note, editing and
        // deleting for everyone.
        val arrivedMs = row.createdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // Two timestamps only when capture and arrival differ by more than a minute.
        val showBoth = mine && arrivedMs != null && arrivedMs - capturedMs > 60_000

        // Editing needs a seq, no deletion and not the need_support quick reply, within 3,600,000
        // ms of arrival. Deleting for everyone is limited to text rows, within 900,000 ms.
        return MessageUi(
            localId = row.localId,
            mine = mine,
            author = if (!mine) {
                // A peer row with no authorName shows "Portería" if it came from the guard side,
                // and no author otherwise.
                row.authorName ?: if (row.fromSide == "guard") "Portería" else null
            } else {
                null
            },
            text = if (row.deleted) {
                "Mensaje eliminado"
            } else {
                when {
                    row.kind == "quick" && row.body.isBlank() ->
                        QuickReply.of(row.quick)?.label ?: row.quick ?: ""
                    row.kind == "photo" && row.body.isBlank() -> "Foto"
                    row.kind == "audio" && row.body.isBlank() -> "Nota de voz"
                    else -> row.body
                }
            },
            photo = row.kind == "photo",
            document = row.kind == "document",
            // The timestamp is always the capture time.
            time = TIME.format(Instant.ofEpochMilli(capturedMs).atZone(zone)),
            lateNote = if (showBoth) {
                "Escrito ${TIME.format(Instant.ofEpochMilli(capturedMs).atZone(zone))}" +
                        " · llegó ${TIME.format(Instant.ofEpochMilli(arrivedMs!!).atZone(zone))}"
            } else {
                null
            },
            status = status,
            statusLabel = when (status) {
                null -> null
                is MessageStatus.Queued -> "En cola"
                is MessageStatus.Sending -> "Enviando…"
                is MessageStatus.Sent -> "Enviado"
                is MessageStatus.Received ->
                    (if (ref == ThreadRef.Central) "Recibido en la central" else "Recibido en el depto")
                is MessageStatus.Read -> "Leído"
                is MessageStatus.Refused -> "No enviado"
            },
            seq = row.seq,
            replyAuthor = row.replyFrom?.let {
                if (it == "guard") {
                    "Tú"
                } else {
                    if (ref == ThreadRef.Central) "Central" else "Depto"
                }
            },
            replyText = row.replyToSeq?.let { row.replyPreview ?: "Mensaje anterior" },
            replySeq = row.replyToSeq,
            deleted = row.deleted,
            reactions = row.reactions.split(',')
                .mapNotNull {
                    // Reactions are stored as comma-separated triples. "x:2:1", with x in
                    // Reactions.ALL, gives ReactionUi(x, 2, true), while "x:0:1", "x:2" or an
                    // unknown x is dropped. An empty string therefore yields no reactions.
                    val parts = it.split(':')
                    val count = parts.getOrNull(1)?.toIntOrNull()
                    if (parts.size != 3 || parts[0] !in Reactions.ALL ||
                        count == null || count < 1
                    ) {
                        null
                    } else {
                        ReactionUi(parts[0], count, parts[2] == "1")
                    }
                },
            canEdit = mine && row.seq != null && !row.deleted &&
                row.quick != "need_support" &&
                arrivedMs != null && now - arrivedMs < 60L * 60 * 1000,
            canDeleteForEveryone = mine && row.seq != null && !row.deleted &&
                row.kind == "text" &&
                arrivedMs != null && now - arrivedMs < 15L * 60 * 1000,
            edited = row.editedAt != null && !row.deleted,
            forwarded = row.forwarded && !row.deleted,
            location = if (row.kind == "location" && !row.deleted) {
                val lat = row.lat
                val lng = row.lng
                if (lat != null && lng != null) {
                    // A location row missing either coordinate shows no map data.
                    LocationUi(
                        lat = lat,
                        lng = lng,
                        accuracyM = row.accuracyM,
                    )
                } else {
                    null
                }
            } else {
                null
            },
            durationMs = if (row.kind == "audio") row.durationMs else null,
            mediaId = if (row.kind in MEDIA_KINDS && !row.deleted && row.seq != null) {
                // The media id is shown only for media kinds that are not deleted and already have
                // a seq.
                row.mediaId
            } else {
                null
            },
            waveform = row.waveform,
            day = dayLabel(capturedMs, zone, now),
        )
    }

    /**
     * Uses the same HH_MM format as message times, but takes the zone from the caller.
     */
    fun clock(epochMs: Long, zone: ZoneId): String = TIME.format(Instant.ofEpochMilli(epochMs).atZone(zone))

    /** Day dividers: Hoy · Ayer · the date without dots. */
    fun dayLabel(epochMs: Long, zone: ZoneId, nowMs: Long): String {
        // Calendar dates in the given zone are compared, not 24-hour spans. A message at 23:50
        // seen at 00:10 the next day is labelled "Ayer". Older dates drop any dots the formatted
        // month carries.
        val date = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        return when (date) {
            today -> "Hoy"
            today.minusDays(1) -> "Ayer"
            else -> date.format(DAY).replace(".", "")
        }
    }

    fun thread(
        ref: ThreadRef,
        row: ThreadRow?,
        rows: List<ThreadMessageRow>,
        unread: Int,
    ): ThreadUi {
        val zone = ZONE
        // With no stored thread row, the label comes from ThreadRepository.defaultLabel.
        val label = row?.label ?: ThreadRepository.defaultLabel(ref)
        // newestPeerSeq is the highest seq among peer rows, or 0 when there are none. readUpTo is
        // the larger of guardReadSeq and guardReadWantedSeq, or 0 with no thread row.
        return ThreadUi(
            ref = ref,
            label = label,
            messages = rows.map { message(it, row, ref, zone) },
            unread = unread,
            newestPeerSeq = rows.filter { it.fromSide == "peer" }.mapNotNull { it.seq }.maxOrNull() ?: 0L,
            readUpTo = row?.let { maxOf(it.guardReadSeq, it.guardReadWantedSeq) } ?: 0L,
        )
    }
}
