package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository.FlushResult
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.push.PushEvents
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.threads.Draft
import com.ralbedor.guard.n1.threads.ThreadRef
import com.ralbedor.guard.n1.threads.ThreadRepository
import com.ralbedor.guard.n1.threads.ThreadSignal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Messages screen state for the signed-in guard: the inbox, the open conversation, the live
 * stream status, typing indicators and text and photo sends through the outbox.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ThreadsViewModel(app: Application) : AndroidViewModel(app) {

  private val repo = ThreadRepository.create(app)
  private val credentials = GuardCredentialStore.get(app)

  /** The opened unit conversation and its label. */
  val openUnit = MutableStateFlow<Pair<ThreadRef, String>?>(null)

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

  private val drafts = mutableMapOf<ThreadRef, Draft>()
  private var typingOff: Job? = null
  private val typingSent = mutableMapOf<ThreadRef, Long>()
  private var dutySite: String? = null

  val account = credentials.profile.map { it?.accountId }.distinctUntilChanged()

  val state: StateFlow<ThreadsUiState> = account
    .flatMapLatest { accountId ->
      if (accountId == null) return@flatMapLatest flowOf(ThreadsUiState())
      // The open unit is read once, when the account emits. The messages source and the label
      // follow that snapshot until the next account change.
      val unit = openUnit.value

      combine(
        repo.observeThreads(accountId),
        unit?.first?.let { repo.observeMessages(accountId, it) } ?: flowOf(emptyList()),
        streamLive,
        readFailing,
      ) { rows, messages, live, failing ->
        ThreadsUiState(
          signedIn = true,
          threads = rows,
          open = unit?.first,
          openLabel = unit?.second,
          messages = messages,
          streamLive = live,
          readFailing = failing,
        )
      }
    }
    .stateIn(viewModelScope, SharingStarted.Eagerly, ThreadsUiState())

  /**
   * A new client is built on every access, so each flush or inbox refresh uses the access token
   * stored at that moment.
   */
  private val api: GuardApiClient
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
      // This runs on the first account value and on every change, so no drafts, typing marks or
      // duty site carry over from another account.
      account.collect {
        dutySite = null
        openUnit.value = null
        drafts.clear()
        typingSent.clear()
        streamLive.value = false
        readFailing.value = false
      }
    }
    // Live thread signals: stream status, new messages and typing.
    viewModelScope.launch {
      SocketEvents.threads.collect { signal ->
        when (signal) {
          ThreadSignal.Connected -> {
            streamLive.value = true
            // After a reconnect the visible conversation is refreshed, to pick up messages that
            // arrived while the stream was down.
            visible.value?.let { refresh(it) }
          }
          ThreadSignal.Dropped -> streamLive.value = false
          is ThreadSignal.Call, ThreadSignal.Household, ThreadSignal.Dispatch, ThreadSignal.PostOrder -> Unit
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
    }
    // The read mark of the visible conversation.
    viewModelScope.launch {
      visible
        .flatMapLatest { ref ->
          val accountId = currentAccountId()
          // With no open conversation or no signed-in account, the read mark is not observed and
          // nothing is marked.
          if (ref == null || accountId.isBlank()) flowOf(null)
          else repo.observeRead(accountId, ref).distinctUntilChanged().map { ref to it }
        }
        .collect { target ->
          if (target != null) {
            val (ref, sentAt) = target
            // The account is read again at write time, because it may have changed since the read
            // mark was emitted.
            val accountId = currentAccountId()
            withContext(Dispatchers.IO) {
              repo.markRead(accountId, ref, sentAt)
            }
          }
        }
    }
  }

  /** Label of the open unit conversation; null for any other thread. */
  private fun unitLabel(ref: ThreadRef?): String? =
    (ref as? ThreadRef.Unit)?.let { unit -> openUnit.value?.takeIf { it.first == unit }?.second }

  /**
   * An empty string stands for signed out. Callers check isBlank and return early.
   */
  private fun currentAccountId(): String = credentials.profile.value?.accountId ?: ""

  /**
   * Does nothing when no account is signed in. The edit runs on the IO dispatcher with the account
   * captured at call time.
   */
  fun change(edit: (ThreadRepository, String) -> Unit) {
    val accountId = currentAccountId()
    if (accountId.isBlank()) return
    viewModelScope.launch {
      withContext(Dispatchers.IO) { edit(repo, accountId) }
    }
  }

  fun onScreenStarted(started: Boolean) {
    screenStarted.value = started
    if (started) {
      viewModelScope.launch {
        val opened = visible.value
        // Starting the screen refreshes the visible conversation, or the inbox when none is
        // showing.
        if (opened != null) refresh(opened) else refreshInbox()
      }
    }
  }

  fun send(ref: ThreadRef, draft: Draft, duty: ThreadDuty?) {
    val accountId = currentAccountId()
    if (accountId.isBlank()) return
    // A unit conversation needs a confirmed duty before text is queued. Other threads accept text
    // with a null duty.
    if (ref is ThreadRef.Unit && duty == null) {
      blocked.value = "Turno sin confirmar"
      return
    }
    blocked.value = null
    viewModelScope.launch {
      // The draft is queued before the flush is attempted, so it stays in the outbox if sending
      // fails.
      withContext(Dispatchers.IO) { repo.enqueue(accountId, ref, draft, duty) }
      sendNow(accountId)
    }
  }

  fun sendPhoto(ref: ThreadRef, photo: CapturedPhoto, duty: ThreadDuty?) {
    val accountId = currentAccountId()
    if (accountId.isBlank()) return
    // Photos need a duty in every kind of thread, unlike text.
    if (duty == null) {
      blocked.value = "Foto sin turno"
      return
    }
    blocked.value = null
    viewModelScope.launch {
      withContext(Dispatchers.IO) { repo.enqueuePhoto(accountId, ref, photo, duty) }
      flushMedia(accountId)
    }
  }

  /** Sends the outbox right away; anything left to retry goes to the background worker. */
  private suspend fun sendNow(accountId: String) {
    val result: FlushResult? = withContext(Dispatchers.IO) {
      repo.flushOutbox(accountId, api)
    }
    // A null result or any retryable failure hands the outbox to the background worker. A flush
    // with no retryable failures leaves nothing scheduled.
    if (result == null || listOf(result).any { it.retryableFailures > 0 }) {
      OutboxFlushWorker.enqueue(getApplication(), ApiEndpoints.base)
    }
  }

  /** Uploads queued media; when a retry is needed the background worker takes over. */
  private suspend fun flushMedia(accountId: String) {
    val retry: Boolean = withContext(Dispatchers.IO) {
      repo.flushMedia(accountId, api)
    }
    if (retry) {
      OutboxFlushWorker.enqueue(getApplication(), ApiEndpoints.base)
    }
  }

  /**
   * Cancelling the earlier timer means each new typing signal restarts the five-second window.
   * Passing null clears the indicator immediately.
   */
  private fun showTyping(ref: ThreadRef?) {
    typingOff?.cancel()
    typingIn.value = ref
    if (ref != null) {
      typingOff = viewModelScope.launch {
        delay(5_000)
        typingIn.value = null
      }
    }
  }

  private suspend fun refresh(ref: ThreadRef) {
    val accountId = currentAccountId()
    if (accountId.isBlank()) return
    val ok = withContext(Dispatchers.IO) {
      // The predicate lets the repository check that the same account is still signed in while the
      // refresh runs.
      repo.refreshThread(ref) { currentAccountId() == accountId }
    }
    // Only the conversation that is still on screen may flip the failure flag.
    if (ref == visible.value) readFailing.value = !ok
  }

  private suspend fun refreshInbox() {
    val accountId = currentAccountId()
    if (accountId.isBlank()) return
    withContext(Dispatchers.IO) {
      repo.refreshInbox({ currentAccountId() == accountId }) { api }
    }
  }

}
