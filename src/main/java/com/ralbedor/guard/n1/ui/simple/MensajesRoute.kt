package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.ThreadActions
import com.ralbedor.guard.n1.ui.ThreadPanel
import com.ralbedor.guard.n1.ui.ThreadSearch
import com.ralbedor.guard.n1.ui.ThreadsUiState

/**
 * weight(1f) gives the scrolling column the height left below the header and notices, so the list
 * scrolls inside that space rather than growing the parent.
 */
@Composable
fun ColumnScope.ChatList(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.lg),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun ChatCard(rows: List<@Composable () -> Unit>) {
    // An empty card is not drawn at all.
    if (rows.isEmpty()) return
    // The card fills the width and draws a hairline outline around its rows.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
        border =
            androidx.compose.foundation.BorderStroke(
                width = GuardSize.hairline,
                color = MaterialTheme.colorScheme.outlineVariant,
            ),
    ) {
        Column { rows.forEach { it() } }
    }
}

@Composable
fun ColumnScope.MensajesRoute(
    state: DutyUiState,
    threads: ThreadsUiState,
    actions: ThreadActions,
    onBack: () -> Unit,
    notices: (@Composable ColumnScope.() -> Unit),
    showCentral: Boolean,
    onCentral: (() -> Unit)?,
    centralLabel: String?,
) {
    // The initial view comes from showCentral only on first composition. Later changes to
    // showCentral do not move an already saved view.
    var view by rememberSaveable {
        mutableStateOf(if (showCentral) ChatView.Central else ChatView.List)
    }
    val toList = { view = ChatView.List }
    val openUnit = threads.openUnit

    // Search state is reset whenever the view or the open unit changes.
    var searchSheet by rememberSaveable(view, openUnit?.ref?.key) { mutableStateOf(false) }
    var search by rememberSaveable(view, openUnit?.ref?.key) { mutableStateOf<Long?>(null) }
    // A picked result is stored as a one-shot request and the sheet closes. ThreadPanel receives
    // it and clears it again through searchDone.
    val onPick: (Long) -> Unit = { id ->
        search = id
        searchSheet = false
    }
    val searchButton: @Composable () -> Unit = {
        TextButton(onClick = { searchSheet = true }) { Text("Buscar") }
    }

    // An open unit takes precedence over every view. The saved view stays underneath, so closing
    // the unit returns to it.
    if (openUnit != null) {
        TaskHeader(
            title = deptoButton(openUnit.label),
            shortIcon = R.drawable.ic_home,
            onBack = { if (searchSheet) searchSheet = false else actions.closeUnit() },
            actions = { if (!searchSheet) searchButton() },
        )
        notices()
        if (searchSheet) {
            ThreadSearch(openUnit.ref, actions, { searchSheet = false }, onPick)
        } else {
            ThreadPanel(
                thread = openUnit,
                actions = actions,
                remoteChat = false,
                notice = threads.notice,
                contentLocked = false,
                composerEnabled = true,
                searchRequest = search,
                searchDone = { search = null },
            )
        }
    } else {
        when (view) {
            ChatView.List -> {
                TaskHeader(title = "Mensajes", shortIcon = R.drawable.ic_chat, onBack = onBack)
                notices()
                ChatList {
                    MensajesView(threads) { view = it }
                }
            }
            ChatView.Central -> {
                TaskHeader(
                    title = "Central",
                    shortIcon = if (onCentral != null && !searchSheet) null else R.drawable.ic_group,
                    onBack = { if (searchSheet) searchSheet = false else toList() },
                    actions = {
                        if (!searchSheet) {
                            searchButton()
                            if (onCentral != null) {
                                // A null centralLabel shows an empty button text.
                                TextButton(onClick = onCentral) { Text(centralLabel.orEmpty()) }
                            }
                        }
                    },
                )
                notices()
                if (searchSheet) {
                    ThreadSearch(ThreadRef.Central, actions, { searchSheet = false }, onPick)
                } else ThreadPanel(
                    thread = threads.central,
                    actions = actions,
                    remoteChat = (state.session as? DutySession.Active)?.serverSessionId?.isNotBlank() == true,
                    notice = threads.notice,
                    closeTitle = state.site?.name,
                    contentLocked = false,
                    composerEnabled = true,
                    searchRequest = search,
                    searchDone = { search = null },
                )
            }
            ChatView.Deptos -> {
                TaskHeader(
                    title = "Deptos",
                    shortIcon = R.drawable.ic_home,
                    onBack = toList,
                )
                notices()
                ChatList {
                    DeptoChatsView(threads, actions)
                }
            }
        }
    }
}

/** The messages page's views: the list of chats, Central's thread, and the units' chats. */
enum class ChatView { List, Central, Deptos }

/** The list of chats: Central, and the units' chats, each with its unread count. */
@Composable
private fun MensajesView(threads: ThreadsUiState, open: (ChatView) -> Unit) {
    ChatCard(
        listOf(
            { ChatRow("Central", threads.central.unread, "chat-central") { open(ChatView.Central) } },
            { ChatRow("Deptos", threads.units.sumOf { it.unread }, "chat-deptos") { open(ChatView.Deptos) } },
        ),
    )
}

/** The units' chats; a tap opens the unit's thread. */
@Composable
private fun DeptoChatsView(threads: ThreadsUiState, actions: ThreadActions) {
    if (threads.units.isEmpty()) Text("Sin conversaciones con deptos", style = MaterialTheme.typography.bodyLarge)
    ChatCard(
        threads.units.mapNotNull { unit ->
            val ref = unit.ref as? ThreadRef.Unit ?: return@mapNotNull null
            val row: @Composable () -> Unit = {
                ChatRow(deptoButton(unit.label), unit.unread, "chat-${ref.key}") { actions.openUnit(ref, unit.label) }
            }
            row
        },
    )
}

@Composable
private fun ChatRow(label: String, unread: Int, tag: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = GuardSize.touch)
            .clickable(onClick = onClick)
            .padding(horizontal = GuardSpace.lg)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // A zero count shows no badge.
        if (unread > 0) Badge { Text(unread.toString()) }
    }
}

/**
 * The label is trimmed first, and a blank label gives "Depto". A wordCount of 0 keeps the label
 * with a "Depto " prefix. More than two words collapses it to "Depto", and one or two words are
 * shown unchanged.
 */
fun deptoButton(label: String): String {
    val value = label.trim()
    if (value.isEmpty()) return "Depto"
    return when {
        wordCount(value) == 0 -> "Depto $value"
        wordCount(value) > 2 -> "Depto"
        else -> value
    }
}
