/*
 * Turns a list of route checkpoints into a JSON string for the cache and back again. Each
 * checkpoint is copied field by field into its cached counterpart, and its checklist items are
 * copied one by one.
 */
package com.ralbedor.guard.n1.cache

import com.ralbedor.guard.n1.patrol.ChecklistItemStub
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.ConfirmMode
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Maps route checkpoints to and from their serializable cache form.
object SiteRouteCacheJson {
    /**
     * With ignoreUnknownKeys set, cached JSON that still carries fields the cached classes lack
     * decodes without failing instead of throwing.
     */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Keeps list order, so an empty list encodes to an empty JSON array. The confirm mode is
     * stored as its wire string rather than the enum itself.
     */
    fun encodeCheckpoints(checkpoints: List<Checkpoint>): String =
        json.encodeToString(
            checkpoints.map { c ->
                CachedCheckpoint(
                    id = c.id,
                    name = c.name,
                    order = c.order,
                    qrPayload = c.qrPayload,
                    nfcUid = c.nfcUid,
                    lat = c.lat,
                    lng = c.lng,
                    checklist = c.checklist
                        .map { CachedChecklistItem(it.id, it.label, it.required) },
                    confirmMode = c.confirmMode.wire,
                    radiusM = c.radiusM,
                )
            },
        )

    /**
     * Malformed JSON makes decodeFromString throw rather than return an empty list. The confirm
     * mode is rebuilt from its stored wire string through ConfirmMode.fromWire.
     */
    fun decodeCheckpoints(raw: String): List<Checkpoint> =
        json.decodeFromString<List<CachedCheckpoint>>(raw).map { c ->
            Checkpoint(
                id = c.id,
                name = c.name,
                order = c.order,
                qrPayload = c.qrPayload,
                nfcUid = c.nfcUid,
                lat = c.lat,
                lng = c.lng,
                checklist = c.checklist
                    .map { ChecklistItemStub(it.id, it.label, it.required) },
                confirmMode = ConfirmMode.fromWire(c.confirmMode),
                radiusM = c.radiusM,
            )
        }
}
