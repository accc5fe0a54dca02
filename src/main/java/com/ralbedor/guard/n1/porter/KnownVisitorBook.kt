package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.KnownVisitorsReply
import com.ralbedor.guard.n1.api.KnownVisitorsResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.outbox.PorterEventOutboxRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import java.io.File
import java.time.Duration
import java.time.Instant

/// Site-scoped cache of known visitors: an encrypted on-disk snapshot of
/// `GET /v1/sites/{id}/known-visitors`, revalidated with its ETag, merged with
/// this phone's own sign-ins. Every failure path is a quiet miss.
class KnownVisitorBook(
    private val cache: PorterBookStore,
    private val api: () -> GuardApiClient,
    private val events: PorterEventOutboxRepository,
    private val accountId: () -> String,
    private val dutySiteId: () -> String?,
    private val nowEpochMs: () -> Long,
    private val lock: Mutex,
) {
    // In-memory mirror of the on-disk snapshot for one account and site.
    @Volatile
    var held: Held? = null
        private set

    /// In-memory view of the site's book, keyed by document id.
    class Held(val account: String, val site: String, snapshot: KnownVisitorSnapshot) {
        val etag: String? = snapshot.etag
        /**
         * Entries whose document id is null are dropped. For duplicate ids, toMap keeps the last
         * one.
         */
        val byDocument: Map<String, BookEntry> = snapshot.entries
            .mapNotNull { e -> KnownVisitors.documentId(e.docType, e.docNumber)?.let { it to e } }
            .toMap()
    }

    // When refresh last completed for the held book; throttles refresh().
    private var fetchedAtMs: Long? = null

    /// The snapshot for (account, site), loaded once from the encrypted file
    /// and then held; null when no cache exists. An unreadable or
    /// scope-mismatched file is deleted.
    suspend fun heldFor(account: String, site: String): Held? {
        // Fast path with no file I/O. Both callers in this class hold [lock] around it.
        held?.takeIf { it.account == account && it.site == site }?.let { return it }
        val snapshot = if (cache.exists) {
            val book = cache.read()
            // There is a single cache file, so a file saved for another account or site is deleted
            // on read, and switching sites discards the previous site's book.
            if (book != null && book.accountId == account && book.siteId == site) {
                KnownVisitorSnapshot(
                    book.etag,
                    book.entries.mapNotNull { entry ->
                        DocType.fromWire(entry.docType)?.let { docType ->
                            BookEntry(
                                docType,
                                entry.docNumber,
                                entry.name,
                                entry.plate,
                                entry.unitId,
                                entry.unitLabel,
                                entry.lastEnteredAtMs,
                                entry.frequent,
                                VisitKind.fromWire(entry.visitKind),
                                entry.company,
                                entry.authorizedBy,
                                entry.authorizedResidentId,
                                KnownVisitors.repeatable(entry.authorizedMethod),
                                DestinationArea.fromWire(entry.destinationArea),
                                ExpectedStay.of(entry.stayMinutes, entry.stayAllDay),
                            )
                        }
                    },
                )
            } else {
                cache.delete()
                null
            }
        } else {
            null
        }
        val built = snapshot?.let { Held(account, site, it) }
        // A miss stores null, so the next call checks the file again instead of reusing an empty
        // result.
        this.held = built
        return built
    }

    /// Server answer for the document at [site]; a pending local entry for the
    /// same document wins. Null when the site changed while the request ran.
    suspend fun fromServer(site: String, docType: DocType, docNumber: String?): KnownVisitor? {
        val key = KnownVisitors.key(docType, docNumber ?: return null) ?: return null
        // Debounce before the network call.
        delay(300)
        val visitor = (api().knownVisitor(site, docType, key) as? ApiResult.Ok<*>)?.value as KnownVisitor?
            ?: return null
        // Checked only after the request returns, so a site switch during the delay or the call
        // drops the answer.
        if (dutySiteId() != site) return null
        val live = events.forSite(accountId(), site)
        // A pending local sign-in overrides whatever the server returned.
        return KnownVisitors.pending(live, docType, key) ?: visitor
    }

    /// Tapped-doc lookup: this phone's answer first; otherwise a pending local
    /// entry, then the server, then this phone's past sign-ins.
    suspend fun lookup(site: String, docType: DocType, docNumber: String?): KnownVisitor? {
        val local = onPhone(site, docType, docNumber)
        if (local != null) return local

        val key = KnownVisitors.key(docType, docNumber ?: return null) ?: return null
        // The account is read before the delay, whereas fromServer reads it after the request
        // completes.
        val account = accountId()
        // Debounce before the network call.
        delay(300)

        val serverVisitor = (api().knownVisitor(site, docType, key) as? ApiResult.Ok<*>)?.value as KnownVisitor?
        // The site changed while the request was in flight: discard the answer.
        if (dutySiteId() != site) return null
        val live = events.forSite(account, site)
        return KnownVisitors.pending(live, docType, key)
            ?: serverVisitor
            ?: KnownVisitors.fromPhone(live, docType, key)
    }

    /// The offline half of `lookup`: an answer from the held book (entries
    /// younger than [RETENTION]) and this phone's own sign-ins. A pending
    /// entry wins; otherwise the one with the later arrival.
    suspend fun onPhone(site: String, docType: DocType, docNumber: String?): KnownVisitor? {
        val key = KnownVisitors.key(docType, docNumber ?: return null) ?: return null
        val account = accountId()
        val held = lock.withLock { heldFor(account, site) }
        val fromBook = held
            ?.let { h -> KnownVisitors.documentId(docType, key)?.let { h.byDocument[it] } }
            ?.takeIf { nowEpochMs() - it.lastEnteredAtMs <= RETENTION.toMillis() }
            ?.let {
                KnownVisitor(
                    name = it.name.trim(),
                    plate = it.plate?.ifBlank { null },
                    unitId = it.unitId,
                    kind = it.kind,
                    company = it.company?.ifBlank { null },
                    authorizedBy = it.authorizedBy?.ifBlank { null },
                    lastEnteredAtMs = it.lastEnteredAtMs,
                    authorizedResidentId = it.authorizedResidentId,
                    authorizedMethod = it.authorizedMethod,
                    destinationArea = it.destinationArea,
                    stay = it.stay,
                )
            }
        val live = events.forSite(account, site)
        KnownVisitors.pending(live, docType, key)?.let { return it }
        val fromPhone = KnownVisitors.fromPhone(live, docType, key)
        // When both are present the later lastEnteredAtMs wins.
        return listOfNotNull(fromBook, fromPhone).maxByOrNull { it.lastEnteredAtMs ?: 0L }
    }

    /// Refreshes the active site's book at most once per [REFRESH_WINDOW_MS],
    /// sending the stored ETag. The result is written only when the site and
    /// account are still the same; a 401/403 wipes the cache.
    suspend fun refresh() {
        val site = dutySiteId() ?: return
        // A blank account is treated as signed out, and nothing is fetched.
        val account = accountId().ifBlank { null } ?: return
        val etag = lock.withLock {
            val held = heldFor(account, site)
            val fetchedAtMs = fetchedAtMs
            // Returning inside withLock leaves refresh() entirely and releases the lock. The
            // throttle applies only when a book is held, so with no cache every call fetches.
            if (held != null && fetchedAtMs != null && nowEpochMs() - fetchedAtMs < REFRESH_WINDOW_MS) return
            held?.etag
        }

        val client = api()
        val reply: ApiResult<KnownVisitorsReply> = if (client.accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder()
            builder.url(client.root + "/v1/sites/" + site + "/known-visitors")
            client.applyAuth(builder)
            if (etag != null) {
                builder.header("If-None-Match", etag)
            }
            builder.get()
            val request = builder.build()
            try {
                client.client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val code = response.code
                    // On 304 the ETag sent is echoed back, and the fetch maps to NotModified,
                    // which saves nothing and keeps the held book.
                    if (code == 304) {
                        // Not modified: no list, the stored ETag stays.
                        ApiResult.Ok(KnownVisitorsReply(null, etag))
                    } else if (response.isSuccessful) {
                        val list = client.json.decodeFromString(KnownVisitorsResponse.serializer(), text)
                        ApiResult.Ok(KnownVisitorsReply(list, response.header("ETag")))
                    } else {
                        if (code == 401) {
                            // Only 401 triggers onUnauthorized; a 403 still wipes the book below.
                            client.onUnauthorized()
                        }
                        val body = runCatching {
                            client.json.decodeFromString(ErrorBody.serializer(), text)
                        }.getOrNull()
                        ApiResult.Err(response.code, GuardApiClient.errorMessage(body, text, response.code))
                    }
                }
            } catch (e: Exception) {
                // Network exceptions become an error whose status is neither 401 nor 403, so an
                // offline refresh never wipes the cache.
                e.asNetworkErr()
            }
        }

        val fetched: ApiResult<KnownVisitorsFetch> = when (reply) {
            is ApiResult.Err -> reply
            is ApiResult.Ok -> {
                val value = reply.value
                val list = value.list
                ApiResult.Ok(
                    if (list != null) {
                        KnownVisitorsFetch.Fresh(
                            value.etag,
                            list.visitors.mapNotNull { dto ->
                                val docType = DocType.fromWire(dto.docType) ?: return@mapNotNull null
                                // An entry whose lastEnteredAt does not parse as an ISO-8601
                                // instant is dropped, like one with an unknown doc type.
                                val lastEnteredAtMs = runCatching {
                                    Instant.parse(dto.lastEnteredAt).toEpochMilli()
                                }.getOrNull() ?: return@mapNotNull null
                                BookEntry(
                                    docType,
                                    dto.docNumber,
                                    dto.name,
                                    dto.plate,
                                    dto.unitId,
                                    dto.unitLabel,
                                    lastEnteredAtMs,
                                    dto.frequent,
                                    VisitKind.fromWire(dto.visitKind),
                                    dto.company,
                                    dto.authorizedBy,
                                    dto.authorizedResidentId,
                                    KnownVisitors.repeatable(dto.authorizedMethod),
                                    DestinationArea.fromWire(dto.destinationArea),
                                    ExpectedStay.of(dto.stayMinutes, dto.stayAllDay),
                                )
                            },
                        )
                    } else {
                        KnownVisitorsFetch.NotModified
                    },
                )
            }
        }

        // Site and account are read again under the lock because both can change during the
        // network call.
        lock.withLock {
            // Site switch or sign-out mid-flight: don't write the old site's book.
            if (dutySiteId() != site || accountId() != account) return
            // A blank access token becomes a 401 above without any request, so it wipes the cache
            // here just as a server 401 or 403 does.
            when (fetched) {
                is ApiResult.Ok -> {
                    val value = fetched.value
                    if (value is KnownVisitorsFetch.Fresh) {
                        val snapshot = KnownVisitorSnapshot(value.etag, value.entries)
                        cache.save(account, site, snapshot)
                        this.held = Held(account, site, snapshot)
                    }
                    // Set on 304 as well as on a fresh list, but not on an error, so a failed
                    // fetch is retried on the next call.
                    fetchedAtMs = nowEpochMs()
                }
                is ApiResult.Err -> if (fetched.status == 401 || fetched.status == 403) wipe()
            }
        }
    }

    /// Forgets all cached books.
    suspend fun forget() {
        // wipe() expects [lock] to be held; this is the locked entry point.
        lock.withLock { wipe() }
    }

    /// Deletes the cached books and the in-memory state; callers hold [lock].
    suspend fun wipe() {
        cache.forget()
        held = null
        // Cleared so the next refresh() fetches at once instead of waiting out the window.
        fetchedAtMs = null
    }

    companion object {
        /// Minimum time between two fetches of the same book.
        const val REFRESH_WINDOW_MS: Long = 5 * 60 * 1000

        /// A held entry whose last arrival is older than this is a miss.
        val RETENTION: Duration = Duration.ofDays(90)
    }
}
