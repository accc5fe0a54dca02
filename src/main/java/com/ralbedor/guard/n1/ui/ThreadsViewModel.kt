package com.ralbedor.guard.n1.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.push.PushEvents
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.threads.ChangeResult
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.RowState
import com.ralbedor.guard.n1.threads.ThreadLive
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadRepository
import com.ralbedor.guard.n1.threads.ThreadSignal
import com.ralbedor.guard.n1.threads.ThreadUi
import com.ralbedor.guard.n1.threads.ThreadUiMapper
import com.ralbedor.guard.n1.threads.VoiceRecorder
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Messages screen state for the signed-in guard: the inbox, the open conversation, the live
 * stream status, typing indicators and text and photo sends through the outbox.
 */
class ThreadsViewModel(app: Application) : AndroidViewModel(app) {

  internal val repo = ThreadRepository.create(app)
  private val credentials = GuardCredentialStore.get(app)

  /** The opened unit conversation and its label. */
  val openUnit = MutableStateFlow<Pair<ThreadRef.Unit, String>?>(null)

  /** The conversation currently showing — the read cursor and typing bubble follow it. */
  val visible = MutableStateFlow<ThreadRef?>(null)

  /** Whether the messages screen is started. */
  val screenStarted = MutableStateFlow(false)

  /** Why the last send was refused, for the conversation composer. */
  val blocked = MutableStateFlow<String?>(null)

  /** The conversation showing a typing indicator; cleared automatically. */
  val typingIn = MutableStateFlow<ThreadRef?>(null)

  /** Whether the live thread stream is connected. */
  val streamLive = MutableStateFlow(false)

  /** Whether the last refresh of the visible conversation failed. */
  val readFailing = MutableStateFlow(false)

  /** Unsent composer text, keyed "account|threadKey". */
  val drafts = mutableMapOf<String, String>()
  private var typingOff: Job? = null

  /** Bumped after each write to the local threads, so [state] is read again. */
  private val changed = MutableStateFlow(0L)

  /** The signed-in account id; empty while signed out. */
  val account: Flow<String> = credentials.profile.map { it?.accountId ?: "" }.distinctUntilChanged()

  private val _state = MutableStateFlow(ThreadsUiState())
  val state: StateFlow<ThreadsUiState> = _state.asStateFlow()

  /**
   * A new client is built on every access, so each flush or inbox refresh uses the access token
   * stored at that moment.
   */
  internal val api: GuardApiClient
    get() = GuardApiClient(
      ApiEndpoints.base,
      credentials.accessToken(),
      { credentials.expire(null, LocationDuty.running.get()) },
    )

  init {
    // A push is only a nudge that something moved: refresh the conversation on screen, or the
    // unit inbox when no unit conversation is open. The local list may not know the row yet.
    viewModelScope.launch {
      PushEvents.events.collect { event ->
        val origin = event.thread ?: return@collect
        // A push for a conversation that is not showing and not a unit thread is ignored.
        if (visible.value == origin) refresh(origin)
        else if (origin is ThreadRef.Unit && openUnit.value == null) refreshInbox()
      }
    }
    // A new account starts with a clean conversation state.
    viewModelScope.launch {
      // This runs on the first account value and on every change, so no drafts or typing marks
      // carry over from another account.
      account.collect {
        openUnit.value = null
        drafts.clear()
        showTyping(null)
        streamLive.value = false
        readFailing.value = false
        // Signed in while the screen shows: the inbox is read now (at start no account had it).
        if (it.isNotBlank() && screenStarted.value) refreshInbox()
      }
    }
    // The screen state, read again from the local threads whenever they or the selection change.
    viewModelScope.launch {
      combine(account, openUnit, typingIn, changed, ThreadLive.advisory) { _, _, _, _, _ -> Unit }
        .collectLatest { load() }
    }
    viewModelScope.launch { collectThreadRefs() }
    viewModelScope.launch { collectTyping() }
    // The read mark of the visible conversation, once it shows unread peer messages.
    viewModelScope.launch {
      combine(state, visible, screenStarted) { s, shown, started -> selectedThread(s, shown, started) }
        .distinctUntilChanged()
        .collect { target ->
          val accountId = accountId()
          if (target != null && accountId.isNotBlank()) {
            withContext(Dispatchers.IO) { markThreadRead(accountId, target.first, target.second) }
            touched()
          }
        }
    }
  }

  /** Reads the Central thread, the unit threads and the open unit conversation into [state]. */
  private suspend fun load() {
    val accountId = accountId()
    if (accountId.isBlank()) {
      _state.value = ThreadsUiState()
      return
    }
    val unit = openUnit.value
    _state.value = withContext(Dispatchers.IO) {
      val rows = repo.dao.threads(accountId)
      suspend fun thread(ref: ThreadRef): ThreadUi {
        val messages = repo.messages(accountId, ref)
        val ui = ThreadUiMapper.thread(ref, rows.firstOrNull { it.threadKey == ref.key }, messages, 0)
        return ui.copy(
          unread = messages.count { it.fromSide == "peer" && !it.deleted && (it.seq ?: 0) > ui.readUpTo },
          peerTyping = typingIn.value == ref,
        )
      }
      ThreadsUiState(
        thread(ThreadRef.Central),
        rows.mapNotNull { ThreadRepository.refOf(it.threadKey) as? ThreadRef.Unit }.map { thread(it) },
        unit?.let { (ref, label) -> thread(ref).copy(label = label) },
        repo.dao.inState(accountId, RowState.QUEUED.name).size,
        ThreadLive.advisory.value,
      )
    }
  }

  private fun touched() {
    changed.value++
  }

  /** Label of the open unit conversation; null for any other thread. */
  internal fun unitLabel(ref: ThreadRef?): String? =
    (ref as? ThreadRef.Unit)?.let { unit -> openUnit.value?.takeIf { it.first == unit }?.second }

  /**
   * An empty string stands for signed out. Callers check isBlank and return early.
   */
  fun accountId(): String = credentials.profile.value?.accountId ?: ""

  /**
   * Runs one change of a sent message for the signed-in account; its outcome shows in [blocked].
   * Does nothing when no account is signed in.
   */
  private fun change(run: suspend (String) -> ChangeResult) {
    val accountId = accountId()
    if (accountId.isBlank()) return
    viewModelScope.launch {
      change(run, accountId)
      touched()
    }
  }

  fun react(ref: ThreadRef, localId: String, emoji: String) = change { react(it, ref, localId, emoji) }

  fun edit(ref: ThreadRef, localId: String, body: String) = change { editAction(it, ref, localId, body) }

  fun deleteForEveryone(ref: ThreadRef, localId: String) = change { deleteForEveryoneAction(it, ref, localId) }

  fun hide(ref: ThreadRef, localId: String) = change { hideThread(ref, localId, it) }

  fun forward(from: ThreadRef, localId: String, to: ThreadRef, duty: ThreadDuty?) =
    change { forwardAction(it, from, localId, to, duty) }

  /** Puts a refused message back in the queue and sends it. */
  fun retry(localId: String) {
    val accountId = accountId()
    if (accountId.isBlank()) return
    viewModelScope.launch {
      retry(accountId, localId)
      touched()
    }
  }

  /** Drops a message that was never sent. */
  fun discard(localId: String) {
    val accountId = accountId()
    if (accountId.isBlank()) return
    viewModelScope.launch {
      withContext(Dispatchers.IO) { discard(accountId, localId) }
      touched()
    }
  }

  fun onScreenStarted(started: Boolean) {
    screenStarted.value = started
    if (started) {
      viewModelScope.launch {
        val opened = visible.value
        // Starting the screen refreshes the visible conversation, or the inbox when none is
        // showing.
        if (opened != null) refresh(opened) else onScreenStarted()
      }
    }
  }

  /** Guarda el mensaje; si quedó guardado, intenta enviarlo enseguida. */
  fun send(ref: ThreadRef, draft: Draft, duty: ThreadDuty?) {
    val accountId = accountId()
    if (accountId.isBlank()) return
    // A unit conversation needs a confirmed duty before text is queued. Other threads accept text
    // with a null duty.
    if (ref is ThreadRef.Unit && duty == null) {
      blocked.value = "Turno sin confirmar"
      return
    }
    blocked.value = null
    viewModelScope.launch {
      // The draft is stored before the send is attempted, so it stays in the outbox if sending
      // fails.
      val saved = withContext(Dispatchers.IO) {
        runCatching {
          repo.send(
            accountId,
            ref,
            draft,
            duty?.dutySessionId,
            System.currentTimeMillis(),
            unitLabel(ref),
            duty?.siteId,
          )
        }.isSuccess
      }
      touched()
      // A failed save attempts no send.
      if (saved) sendNow(accountId)
    }
  }

  fun sendPhoto(ref: ThreadRef, photo: CapturedPhoto, duty: ThreadDuty?) {
    val accountId = accountId()
    if (accountId.isBlank()) return
    // Photos need a duty in every kind of thread, unlike text.
    if (duty == null) {
      blocked.value = "Foto sin turno"
      return
    }
    blocked.value = null
    viewModelScope.launch { sendPhotoAndFlush(accountId, ref, photo, duty) }
  }

  /** Guarda la nota de voz como media del hilo y borra el archivo temporal de la grabación. */
  fun sendAudio(acct: String, ref: ThreadRef, note: VoiceRecorder.Recording, duty: ThreadDuty) {
    val app = getApplication<Application>()
    viewModelScope.launch {
      val saved = withContext(Dispatchers.IO) {
        val ok = runCatching {
          val store = PhotoStore(app)
          val bytes = note.file.readBytes()
          val photo = store.save(System.currentTimeMillis(), bytes)
          repo.sendAudio(
            acct,
            ref,
            photo,
            note.durationMs,
            note.waveform,
            duty.siteId,
            duty.dutySessionId,
            System.currentTimeMillis(),
            unitLabel(ref),
          )
        }.isSuccess
        // The temporary recording is deleted whether or not saving succeeded, because
        // runCatching has already caught any failure.
        note.file.delete()
        ok
      }
      if (saved) flushMedia(acct)
    }
  }

  /**
   * Adjunta un PDF al hilo. El resultado es null si se guardó, o el motivo del rechazo
   * ("PDF muy grande" / "Solo PDF").
   */
  internal suspend fun sendDocumentOutcome(app: Application, uri: Uri, ref: ThreadRef, duty: ThreadDuty, account: String): String? =
    // Any exception, including a failed save, becomes "Solo PDF" through getOrElse.
    runCatching<String?> {
      val resolver = app.contentResolver
      // A null cursor, no row or a blank name all fall back to "Documento.pdf".
      val name = resolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
      }?.takeIf { it.isNotBlank() } ?: "Documento.pdf"

      // Lee como máximo un byte más del límite para poder detectar archivos demasiado grandes.
      val bytes = resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        // The cap is one byte over the 8388608-byte limit (8 MiB), so a larger file stops at
        // 8388609 bytes and the size check below can tell it apart from one exactly at the limit.
        while (out.size() < 8388609) {
          // The read length never exceeds the bytes still allowed, so the buffer cannot overshoot
          // the cap.
          val read = input.read(buffer, 0, minOf(65536, 8388609 - out.size()))
          if (read < 0) break
          out.write(buffer, 0, read)
        }
        out.toByteArray()
      } ?: return@runCatching "Solo PDF"

      if (bytes.size > 8388608L) return@runCatching "PDF muy grande"
      // Only the "%PDF-" header is checked. ISO-8859-1 maps each byte to one char, and files
      // shorter than five bytes are rejected before decoding.
      if (bytes.size < 5 || String(bytes, 0, 5, Charsets.ISO_8859_1) != "%PDF-") {
        return@runCatching "Solo PDF"
      }
      val photo = PhotoStore(app).save(System.currentTimeMillis(), bytes)
      repo.sendDocument(
        account,
        ref,
        photo,
        name,
        duty.siteId,
        duty.dutySessionId,
        System.currentTimeMillis(),
        unitLabel(ref),
      )
      null
    }.getOrElse { "Solo PDF" }

  /** Sends the outbox right away; anything left to retry goes to the background worker. */
  internal suspend fun sendNow(accountId: String) {
    val result: FlushResult? = withContext(Dispatchers.IO) { flushOutbox(accountId) }
    touched()
    // A null result or any retryable failure hands the outbox to the background worker. A flush
    // with no retryable failures leaves nothing scheduled.
    if (result == null || result.retryableFailures > 0) {
      OutboxFlushWorker.enqueue(getApplication(), ApiEndpoints.base)
    }
  }

  /** Uploads queued media; when a retry is needed the background worker takes over. */
  internal suspend fun flushMedia(accountId: String) {
    val retry: Boolean = withContext(Dispatchers.IO) { flushMediaRetry(accountId) }
    touched()
    if (retry) {
      OutboxFlushWorker.enqueue(getApplication(), ApiEndpoints.base)
    }
  }

  /** Handles one signal of the live thread stream: stream status, new messages and typing. */
  internal suspend fun onLiveSignal(signal: ThreadSignal) {
    when (signal) {
      ThreadSignal.Connected -> {
        streamLive.value = true
        // After a reconnect the visible conversation is refreshed, to pick up messages that
        // arrived while the stream was down.
        visible.value?.let { refresh(it) }
      }
      ThreadSignal.Dropped -> streamLive.value = false
      is ThreadSignal.Call, ThreadSignal.Household, ThreadSignal.Dispatch, ThreadSignal.PostOrder -> Unit
      // Some thread moved without naming one: the conversation on screen is read again.
      ThreadSignal.Changed -> visible.value?.let { refresh(it) }
      // Keyed by the exact conversation: if it is not the thread showing, the unit inbox is
      // refreshed instead.
      is ThreadSignal.Moved -> {
        val opened = visible.value
        if (signal.ref == opened) {
          // A delivered message ends the typing indicator of that conversation.
          if (typingIn.value == signal.ref) showTyping(null)
          refresh(signal.ref)
        } else if (signal.ref is ThreadRef.Unit && openUnit.value == null) {
          refreshInbox()
        }
      }
      is ThreadSignal.Typing ->
        if (signal.ref == visible.value) showTyping(signal.ref)
    }
  }

  /**
   * Cancelling the earlier timer means each new typing signal restarts the five-second window.
   * Passing null clears the indicator immediately.
   */
  internal fun showTyping(ref: ThreadRef?) {
    typingOff?.cancel()
    typingIn.value = ref
    if (ref != null) {
      typingOff = viewModelScope.launch { typingPulse() }
    }
  }

  internal suspend fun refresh(ref: ThreadRef) {
    val accountId = accountId()
    if (accountId.isBlank()) return
    val ok = withContext(Dispatchers.IO) { refreshRead(accountId, ref) }
    touched()
    // Only the conversation that is still on screen may flip the failure flag.
    if (ref == visible.value) readFailing.value = !ok
  }

  internal suspend fun refreshInbox() {
    val accountId = accountId()
    if (accountId.isBlank()) return
    withContext(Dispatchers.IO) { refreshInbox(accountId) }
    touched()
  }
}
