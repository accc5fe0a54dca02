package com.ralbedor.guard.n1.outbox

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.HouseholdFields
import com.ralbedor.guard.n1.porter.HouseholdOp
import com.ralbedor.guard.n1.porter.PorterSyncStage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Offline outbox for household edits: [queue] stores an edit as a Room row, [flush] sends this
 * session's pending rows to the server, and [undo] deletes or inverts an edit.
 *
 * A write confirms only when the server accepts it; a retryable failure leaves the row `LOCAL`,
 * everything else moves it to `ATTENTION` with the error recorded.
 */
class HouseholdEditOutboxRepository(
    val dao: HouseholdEditDao,
) {
    private fun HouseholdFields.encode(): String = json.encodeToString(HouseholdFields.serializer(), this)

    /** Clock used for confirmation and undo timestamps. */
    val nowMs: () -> Long = System::currentTimeMillis

    /** Stores [edit] as a new outbox row owned by [accountId]. */
    suspend fun queue(accountId: String, edit: HouseholdEdit) {
        // A queued row starts with no attempts and no error; its stage, server id and confirmation
        // time come from the edit.
        dao.insert(
            HouseholdEditEntity(
                clientId = edit.clientId,
                accountId = accountId,
                siteId = edit.siteId,
                unitId = edit.unitId,
                op = edit.op.storage,
                itemRef = edit.itemRef,
                fieldsJson = edit.fields?.encode(),
                previousJson = edit.previous?.encode(),
                createdAtEpochMs = edit.createdAtMs,
                syncState = edit.stage.storage,
                attempts = 0,
                lastError = null,
                serverItemId = edit.serverItemId,
                confirmedAtEpochMs = edit.confirmedAtMs,
            ),
        )
    }

    /** A result of resolving a stored `itemRef`: an existing server id, a locally-created one WITHOUT one yet
     *  (wait, don't send), or an irreconcilable reference (surface to the attention lane — never a silent drop). */
    private sealed interface Ref {
        data class Id(val id: String?) : Ref
        data object Wait : Ref
        data object Lost : Ref
    }

    /**
     * Resolve a stored `client:`-prefixed `itemRef` (see [HouseholdEdit]) against the DB's own rows:
     * one that already confirmed a server id resolves to that id; one still `LOCAL`/`SENDING` (its add
     * hasn't reached the server yet) resolves to [Ref.Wait]; anything else, or a missing row, resolves
     * to [Ref.Lost]. A null or non-`client:` reference passes through untouched.
     */
    private suspend fun resolve(itemRef: String?): Ref {
        // Plain server ids and null refs need no lookup.
        if (itemRef == null || !itemRef.startsWith("client:")) return Ref.Id(itemRef)
        val ownerClientId = itemRef.removePrefix("client:")
        val owner = dao.byClientId(ownerClientId) ?: return Ref.Lost
        // A stored server id wins over the owner's sync state.
        owner.serverItemId?.let { return Ref.Id(it) }
        return when (owner.syncState) {
            "LOCAL", "SENDING" -> Ref.Wait
            else -> Ref.Lost
        }
    }

    /**
     * Flush every pending household edit owned by [sessionAccountId] (a blank session owns nothing)
     * through [api].
     *
     * A `client:`-prefixed `itemRef` is resolved first: a row whose add has no server id yet is left
     * alone, an unresolvable one goes to `ATTENTION`, as does a row that can't be read. A network
     * failure, 408, 429 or 5xx leaves the row `LOCAL` and counts as deferred; 401 also leaves it
     * `LOCAL` and ends the flush; any other failure moves it to `ATTENTION`. A remove answered with
     * 404 or an add the server reports as `_already_listed` counts as confirmed.
     */
    suspend fun flush(
        sessionAccountId: String,
        api: GuardApiClient,
    ): CheckpointOutboxRepository.FlushResult {
        var attempted = 0
        var confirmed = 0
        var deferred = 0
        val failures = mutableListOf<String>()

        for (row in dao.all()) {
            // A blank session matches no row, even one with a blank accountId.
            if (sessionAccountId.isBlank() || row.accountId != sessionAccountId) continue
            // CONFIRMED and ATTENTION rows are never resent.
            if (row.syncState == "CONFIRMED" || row.syncState == "ATTENTION") continue

            val itemRef =
                when (val ref = resolve(row.itemRef)) {
                    Ref.Wait -> {
                        // The add this edit depends on has no server id yet — don't send, retry on a later flush.
                        continue
                    }
                    Ref.Lost -> {
                        dao.update(row.copy(syncState = "ATTENTION", lastError = "item_unresolved"))
                        failures.add("${row.clientId}: item_unresolved")
                        continue
                    }
                    is Ref.Id -> ref.id
                }
            val edit = row.readable()
            if (edit == null) {
                // A corrupt row can never send — surface, never retry against a payload that will always fail.
                dao.update(row.copy(syncState = "ATTENTION", lastError = "unreadable"))
                failures.add("${row.clientId}: unreadable")
                continue
            }

            // Marks the row SENDING; a zero count means it was not claimed and is skipped.
            if (dao.claimForSending(row.clientId) == 0) continue
            // Counts only claimed rows; waiting, unresolved and unreadable rows are not attempted.
            attempted++
            val kind = (edit.fields ?: edit.previous)?.kind
            val result: ApiResult<*> =
                when (edit.op) {
                    // Only Add yields a new server id; Edit and Remove echo the resolved itemRef
                    // and UpdateUnit yields null.
                    HouseholdOp.Add -> api.addHouseholdItem(edit.unitId, kind!!, edit.fields!!.body()).map { it.item.id }
                    HouseholdOp.Edit -> api.updateHouseholdItem(edit.unitId, kind!!, itemRef!!, edit.fields!!.body()).map { itemRef }
                    HouseholdOp.Remove -> api.removeHouseholdItem(edit.unitId, kind!!, itemRef!!).map { itemRef }
                    HouseholdOp.UpdateUnit -> api.updateUnit(edit.unitId, edit.fields!!.body()).map { null }
                }
            val serverItemId: String? =
                when (result) {
                    is ApiResult.Ok -> result.value as String?
                    is ApiResult.Err -> {
                        // The server already reflects this edit: the removed item is gone, or the added one is listed.
                        val alreadyApplied =
                            (edit.op == HouseholdOp.Remove && result.status == 404) ||
                                (edit.op == HouseholdOp.Add && result.status == 409 && result.code?.endsWith("_already_listed") == true)
                        if (!alreadyApplied) {
                            val status = result.status
                            // Status -1 is retried along with 408, 429 and 5xx; these rows count
                            // as deferred.
                            val retryable = status == -1 || status == 408 || status == 429 || status in 500..599
                            if (retryable) deferred++
                            failures.add("${row.clientId}: $status ${result.message}")
                            // 401 stays LOCAL so a later flush can retry it once signed in again.
                            val stage = if (status == 401 || retryable) "LOCAL" else "ATTENTION"
                            // Every failure bumps attempts, retryable or not; lastError keeps the
                            // server code when there is one, else the status number.
                            dao.update(row.copy(syncState = stage, attempts = row.attempts + 1, lastError = result.code ?: status.toString()))
                            // After a 401 the rest of the rows are left untouched until a later
                            // flush.
                            if (status == 401) break
                            continue
                        }
                        // An already-applied edit is confirmed below with no server id.
                        null
                    }
                }
            dao.update(
                row.copy(
                    syncState = "CONFIRMED",
                    lastError = null,
                    serverItemId = if (edit.op == HouseholdOp.Add) serverItemId else row.serverItemId,
                    confirmedAtEpochMs = nowMs(),
                ),
            )
            confirmed++
        }
        return CheckpointOutboxRepository.FlushResult(attempted, confirmed, deferred, failures)
    }

    /**
     * Undo the edit stored under [confirmedServerRowId]. If the DAO can still delete it unsent, that
     * is all. Otherwise the row must belong to [undoneAccountId]: a row in `ATTENTION` clears that
     * account's attention rows for its unit, any other row gets its exact reversal queued as a new
     * `LOCAL` edit with [undoClientId]. A missing or foreign row is a quiet no-op.
     */
    suspend fun undo(
        undoneAccountId: String,
        confirmedServerRowId: String,
        undoClientId: String,
    ) {
        // A row still deletable unsent never reached the server, so removing it is the whole undo
        // and no reversal is queued.
        if (dao.deleteIfLocal(confirmedServerRowId) == 1) return
        val owner = dao.byClientId(confirmedServerRowId) ?: return
        if (undoneAccountId.isBlank() || owner.accountId != undoneAccountId) return
        if (owner.syncState == "ATTENTION") {
            // This clears every ATTENTION row of this account for the unit, not only the one
            // named.
            dao.deleteAttentionFor(undoneAccountId, owner.unitId)
            return
        }
        // The reversal starts as a copy of the original with a fresh client id and timestamp, set
        // LOCAL with no server id or confirmation, so it flushes as a new edit.
        val confirmed = owner.toDomain()
        val undo =
            confirmed.copy(
                clientId = undoClientId,
                createdAtMs = nowMs(),
                stage = PorterSyncStage.Local,
                serverItemId = null,
                confirmedAtMs = null,
            )
        queue(
            undoneAccountId,
            when (confirmed.op) {
                HouseholdOp.Add -> {
                    // The added item's server id, or its local `client:` handle if it has none yet.
                    undo.copy(op = HouseholdOp.Remove, itemRef = confirmed.serverItemId ?: ("client:" + confirmed.clientId), fields = null, previous = confirmed.fields)
                }
                // An edit is reversed by swapping fields and previous on the same item.
                HouseholdOp.Edit -> undo.copy(fields = confirmed.previous, previous = confirmed.fields)
                // A removal is reversed by re-adding the previous fields; itemRef is null because
                // the add gets a new server id.
                HouseholdOp.Remove -> undo.copy(op = HouseholdOp.Add, itemRef = null, fields = confirmed.previous, previous = null)
                HouseholdOp.UpdateUnit -> undo.copy(fields = confirmed.previous, previous = confirmed.fields)
            },
        )
    }

    /** The site's edits of [accountId] as they change; rows that don't decode are left out. */
    fun observe(accountId: String, siteId: String): Flow<List<HouseholdEdit>> =
        dao.observeForSite(accountId, siteId).map { rows -> rows.mapNotNull { it.readable() } }

    /** Drops the edits of [unitId] the server refused ([accountId]'s ATTENTION rows). */
    suspend fun discardRefused(accountId: String, unitId: String): Int = dao.deleteAttentionFor(accountId, unitId)

    /** Drops the confirmed edits confirmed at or before [cutoffEpochMs]; the server's feed has them. */
    suspend fun pruneEditsNotSeenAndNotSince(cutoffEpochMs: Long) = dao.deleteConfirmedThrough(cutoffEpochMs)

    companion object {
        /**
         * Decoding skips JSON keys that HouseholdFields does not declare.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** The edit a row stands for. */
        fun HouseholdEditEntity.toDomain(): HouseholdEdit = HouseholdEdit(
            clientId = clientId,
            siteId = siteId,
            unitId = unitId,
            op = HouseholdOp.entries.first { it.storage == op },
            itemRef = itemRef,
            fields = fieldsJson?.let { json.decodeFromString(HouseholdFields.serializer(), it) },
            previous = previousJson?.let { json.decodeFromString(HouseholdFields.serializer(), it) },
            createdAtMs = createdAtEpochMs,
            stage = PorterSyncStage.fromStorage(syncState),
            serverItemId = serverItemId,
            confirmedAtMs = confirmedAtEpochMs,
        )

        /** [toDomain], or null when the row's op or fields don't decode. */
        fun HouseholdEditEntity.readable(): HouseholdEdit? = runCatching { toDomain() }.getOrNull()

        /** The value of an Ok result passed through [transform]; an Err stays as it is. */
        private inline fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
            is ApiResult.Ok -> ApiResult.Ok(transform(value))
            is ApiResult.Err -> this
        }
    }
}
