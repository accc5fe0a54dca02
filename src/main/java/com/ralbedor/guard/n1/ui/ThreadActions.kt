package com.ralbedor.guard.n1.ui

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.SearchHit
import com.ralbedor.guard.n1.threads.ThreadDocuments
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.VoiceRecorder
import java.io.File

/** Every thread behaviour the composer and header strip need, bundled as one value. Only the
 *  call and video actions are optional. Messages are named by their local id. */
data class ThreadActions(
    val send: (ThreadRef, Draft) -> Unit,
    val sendPhoto: (ThreadRef, CapturedPhoto) -> Unit,
    val retry: (String) -> Unit,
    val discard: (String) -> Unit,
    val visible: (ThreadRef?) -> Unit,
    val openUnit: (ThreadRef.Unit, String) -> Unit,
    val closeUnit: () -> Unit,
    val refreshNotices: () -> Unit,
    val react: (ThreadRef, String, String) -> Unit,
    val deleteForEveryone: (ThreadRef, String) -> Unit,
    val hide: (ThreadRef, String) -> Unit,
    val edit: (ThreadRef, String, String) -> Unit,
    val forward: (ThreadRef, String, ThreadRef) -> Unit,
    val forwardTargets: () -> List<Pair<ThreadRef, String>>,
    val sendDocument: (ThreadRef, Uri) -> Unit,
    val sendLocation: (ThreadRef) -> Unit,
    val loadPhoto: suspend (ThreadRef, String) -> ImageBitmap?,
    val sendPicked: (ThreadRef, Uri) -> Unit,
    val sendAudio: (ThreadRef, VoiceRecorder.Recording) -> Unit,
    val loadAudio: suspend (ThreadRef, String) -> File?,
    val loadDocument: suspend (ThreadRef, String) -> ThreadDocuments.Pages?,
    val typing: (ThreadRef) -> Unit,
    val search: suspend (ThreadRef, String) -> List<SearchHit>?,
    val draft: (ThreadRef) -> String,
    val keepDraft: (ThreadRef, String) -> Unit,
    val callApp: (() -> Unit)?,
    val videoApp: (() -> Unit)?,
)
