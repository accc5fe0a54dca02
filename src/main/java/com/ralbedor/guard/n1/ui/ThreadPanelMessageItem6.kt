/*
 * Renders one thread message as a Compose column of optional parts: sender name, forwarded label,
 * tappable quote preview, attachment rows (photo, document, location, voice), body text with
 * clickable links, reaction chips, and a footer with the edited mark, time and status. Flags on
 * MessageUi decide which parts appear, and the body text is blanked when an attachment row already
 * shows the content. The private warning composable shows why a draft matched a list entry. It
 * keeps the quote text in caller-owned MutableState and passes that text to the deny or override
 * callback.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.porter.BlockedWarning
import com.ralbedor.guard.n1.threads.MessageUi
import com.ralbedor.guard.n1.threads.ThreadRef

/**
 * The stored flag picks how the body is drawn: true gives plain bodyLarge text, italic when the
 * message is deleted; false wraps default-styled text in a SelectionContainer so it can be copied.
 */
@Composable
internal fun MessageItem(
    m: MessageUi,
    scheme: ColorScheme,
    ref: ThreadRef,
    actions: ThreadActions,
    onQuote: ((Long) -> Unit)?,
    stored: Boolean,
) {
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Sender name, shown only on messages from others.
        if (!m.mine) {
            // A null author shows no name line, even on incoming messages.
            m.author?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.primary
                )
            }
        }
        // The label is dimmed to 70% of the current content color, the same as the edited mark and
        // the time.
        if (m.forwarded) {
            Text(
                "Reenviado",
                modifier = Modifier.testTag("forwarded-${m.localId}"),
                style = MaterialTheme.typography.labelMedium,
                fontStyle = FontStyle.Italic,
                color = LocalContentColor.current.copy(alpha = .7f)
            )
        }
        // Embedded preview of the seq this message replies to.
        m.replyText?.let { replyText ->
            // Open the quoted message on tap.
            val onClick = m.replySeq?.toLong()
                ?.let { targetSeq -> onQuote?.let { { it(targetSeq) } } }
            // onClick exists only when both replySeq and onQuote are non-null. Only then does the
            // preview become clickable and take at least the GuardSize.touch height; otherwise it
            // is a static box.
            Surface(
                modifier = Modifier.testTag("quote-${m.localId}").then(
                    if (onClick != null) Modifier
                        .heightIn(min = GuardSize.touch)
                        .clickable(onClickLabel = "Ver mensaje", onClick = onClick)
                    else Modifier
                ),
                shape = RoundedCornerShape(8.dp),
                color = scheme.surfaceContainerHighest,
            ) {
                // Long quotes are cut to two lines with an ellipsis.
                Text(
                    replyText,
                    modifier = Modifier.padding(8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Image bubble; a photo without `mediaId` falls back to the camera icon below.
        if (m.photo && m.mediaId != null) PhotoThumb(ref, m.mediaId, actions)
        // Document bubble with its caption.
        if (m.document && m.mediaId != null) DocumentRow(ref, m.mediaId, m.text, actions)
        // Location rows need no mediaId, so they can appear together with other attachments.
        if (m.location != null) LocationRow(m.location, m.localId)
        // Voice bubble: an attachment with a duration that is not a photo.
        val voiceId = if (m.mediaId != null && m.durationMs != null && !m.photo) m.mediaId else null
        // voiceId is non-null only when durationMs was checked non-null, so the !! holds here.
        if (voiceId != null) VoicePlayer(
            ref, voiceId, m.durationMs!!, m.waveform, actions
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This placeholder icon stands in for a photo whose media id is missing, the case
            // where PhotoThumb is not drawn.
            if (m.photo && m.mediaId == null) Icon(
                painterResource(R.drawable.ic_photo_camera),
                contentDescription = "Foto",
                modifier = Modifier.size(20.dp).testTag("photo-${m.localId}"),
                tint = scheme.primary
            )
            // Attachment rows already show their content. The "Foto" placeholder text is
            // hidden when the media is present, and a blank photo caption falls back to it.
            val shown =
                if (voiceId != null || (m.document && m.mediaId != null) || m.location != null) "" else when {
                    // Example: a photo with media and text "Foto" shows no caption, so the
                    // thumbnail is not labelled twice.
                    m.mediaId != null && m.text == "Foto" -> ""
                    m.text.isBlank() -> if (m.photo) "Foto" else ""
                    else -> m.text
                }
            // The color is read outside the builder lambda and captured by each link style.
            val linkColor = scheme.primary
            // Walks the link matches left to right with a cursor. Text between matches is appended
            // plain, and each kept match becomes a URL annotation.
            val annotated = buildAnnotatedString {
                var cursor = 0
                LinkPattern.findAll(shown).forEach { found ->
                    // Skip matches that start inside text already consumed.
                    if (found.range.first < cursor) return@forEach
                    // raw starts as the full match and is shortened from the end until its last
                    // character is kept.
                    var raw = found.value
                    // Trim trailing punctuation and unbalanced closing brackets off the match.
                    while (raw.isNotEmpty()) {
                        val last = raw.last()
                        val droppedPunctuation = last in ".,!?':;"
                        val droppedUnbalancedBracket = when (last) {
                            ')' -> raw.count { it == '(' } < raw.count { it == ')' }
                            ']' -> raw.count { it == '[' } < raw.count { it == ']' }
                            '}' -> raw.count { it == '{' } < raw.count { it == '}' }
                            else -> false
                        }
                        if (droppedPunctuation || droppedUnbalancedBracket) {
                            raw = raw.dropLast(1)
                        } else {
                            break
                        }
                    }
                    // A match trimmed to nothing adds no link. Its characters stay before the
                    // cursor and are emitted with the next plain gap or the final tail.
                    if (raw.isEmpty()) return@forEach

                    // This is the plain text between the previous link end and this match.
                    append(shown.substring(cursor, found.range.first))
                    val destination =
                        if (raw.startsWith("www.", ignoreCase = true)) "https://$raw" else raw
                    withLink(
                        LinkAnnotation.Url(
                            destination,
                            TextLinkStyles(
                                style = SpanStyle(
                                    color = linkColor,
                                    textDecoration = TextDecoration.Underline,
                                )
                            )
                        )
                    ) {
                        append(raw)
                    }
                    cursor = found.range.first + raw.length
                }
                // Appends whatever follows the last link, or the whole text when nothing matched.
                append(shown.substring(cursor))
            }
            if (stored) Text(
                text = annotated,
                style = MaterialTheme.typography.bodyLarge,
                fontStyle = if (m.deleted) FontStyle.Italic else null,
            ) else SelectionContainer { Text(annotated) }
        }
        // Reaction chips; our own reactions are outlined.
        if (m.reactions.isNotEmpty()) {
            // Builds one spoken description for all chips, such as "Reacción X, 2 tuya; Reacción
            // Y, 1 de otra persona".
            val reactionSummary =
                m.reactions.joinToString("; ") { reaction ->
                    val who = if (reaction.mine) "tuya" else "de otra persona"
                    "Reacción ${reaction.emoji}, ${reaction.count} $who"
                }
            // mergeDescendants makes accessibility services read the summary once instead of each
            // emoji and count separately.
            Row(
                Modifier
                    .testTag("reactions-${m.localId}")
                    .semantics(mergeDescendants = true) {
                        contentDescription = reactionSummary
                    },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each reaction gets a pill-shaped chip showing its emoji and count.
                m.reactions.forEach { reaction ->
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = scheme.surface,
                        border = if (reaction.mine) BorderStroke(1.dp, scheme.primary) else null,
                    ) {
                        Row(
                            Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(reaction.emoji)
                            Text("${reaction.count}", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        // timestamp + ticks (outgoing only; incoming carry no status)
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The edited mark sits before the time in the footer.
            if (m.edited) Text(
                "Editado",
                modifier = Modifier.testTag("edited-${m.localId}"),
                style = MaterialTheme.typography.labelMedium,
                fontStyle = FontStyle.Italic,
                color = LocalContentColor.current.copy(alpha = .7f)
            )
            Text(
                m.time,
                style = MaterialTheme.typography.labelSmall,
                color = LocalContentColor.current.copy(alpha = .7f)
            )
            // A status icon needs both an outgoing message and a non-null status. Incoming
            // messages never show one.
            if (m.mine) m.status?.let { status -> MessageMarkIcon(status, ref, m) }
        }
    }
}

/**
 * Shows the matched list entry for a blocked draft, a free-text quote field and two choices. Both
 * choices pass the current quote text to their callback, and a null callback makes the button do
 * nothing.
 */
@Composable
private fun BlockedMessageWarning(
    entry: BlockedWarning,
    quoteText: MutableState<String>,
    error: String?,
    pending: Boolean,
    onDeny: ((String?) -> Unit)?,
    onOverride: ((String?) -> Unit)?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The headline joins the hit title and the entry's reason in the error color.
        Text(
            "${entry.hit.title}: ${entry.hit.entry.reason}",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.error
        )
        // Joins the trimmed draft name, if not blank, and the list entry name with " · ". When
        // both are missing, the line is empty.
        Text(
            listOfNotNull(
                entry.draft.name.trim().takeIf { it.isNotBlank() },
                entry.hit.entry.name?.let { "En la lista: $it" }
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            "Aún no se guardó nada. Elige qué hacer.",
            style = MaterialTheme.typography.bodyMedium
        )
        // Edits write straight into the caller's state, so the text survives recomposition as long
        // as the caller keeps it.
        OutlinedTextField(
            value = quoteText.value,
            onValueChange = { quoteText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Cita de la respuesta") },
            supportingText = { Text("Solo se usa si guardas la visita") },
            isError = error != null
        )
        // Any error text shows under the field, and the same non-null error puts the field in its
        // error state.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Deny is disabled only while pending. It does not require a quote and sends whatever the
        // field holds, blank included.
        PrimaryButton(
            "No dejar entrar",
            !pending,
            { onDeny?.invoke(quoteText.value) },
            Modifier,
            true
        )
        // Override needs a non-blank quote as well as no pending action.
        SecondaryButton(
            "Dejar entrar igual",
            enabled = !pending && quoteText.value.isNotBlank(),
            onClick = { onOverride?.invoke(quoteText.value) }
        )
    }
}
