package com.ralbedor.guard.n1.ui

import androidx.compose.ui.unit.Dp

/** Every thread behaviour the composer and header strip need, bundled as one value. Only the
 *  call and video actions are optional. */
data class ThreadActions(
    val send: (String, kotlinx.datetime.Instant) -> Unit,
    val sendPhoto: (ThreadFile, String) -> Unit,
    val retry: (LocalAck) -> Unit,
    val discard: (LocalAck) -> Unit,
    val visible: (String?) -> Unit,
    val openUnit: (String, String) -> Unit,
    val closeUnit: () -> Unit,
    val refreshNotices: () -> Unit,
    val react: (MessageItem, String, Boolean) -> Unit,
    val deleteForEveryone: (MessageItem, () -> Unit) -> Unit,
    val hide: (MessageItem, () -> Unit) -> Unit,
    val edit: (MessageItem, String, () -> Unit) -> Unit,
    val forward: (MessageItem, ThreadKey, () -> Unit) -> Unit,
    val forwardTargets: () -> List<ForwardTarget>,
    val sendDocument: (ThreadFile, String) -> Unit,
    val sendLocation: (ThreadLocation) -> Unit,
    val loadPhoto: (MessageItem, Dp, (ByteArray?) -> Unit) -> Unit,
    val sendPicked: (PickedFile, String) -> Unit,
    val sendAudio: (PickedFile, Double) -> Unit,
    val loadAudio: (MessageItem, (String?) -> Unit, () -> Unit) -> Unit,
    val loadDocument: (ChatFile, (String?) -> Unit, () -> Unit) -> Unit,
    val typing: (Boolean) -> Unit,
    val search: (ThreadKey, String, (List<MessageItem>) -> Unit) -> Unit,
    val draft: (ThreadKey?) -> String,
    val keepDraft: (ThreadKey?, String) -> Unit,
    val callApp: (() -> Unit)?,
    val videoApp: (() -> Unit)?,
)
