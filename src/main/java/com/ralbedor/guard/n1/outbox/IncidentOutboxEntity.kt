/*
 * Defines the Room row for the incident outbox and turns it into an IncidentOutboxItem. equals,
 * hashCode and toString are written out by hand over all 23 constructor properties, in constructor
 * order. toItem copies every column and adds two values that are not stored on the row: an
 * evidence hash and a capture time. It reads these from a sidecar file named after
 * localEvidencePath plus ".meta". Any missing, unreadable or malformed metadata gives nulls rather
 * than an error.
 */
package com.ralbedor.guard.n1.outbox

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.File

/** The incident outbox row; [toItem] projects it to an [IncidentOutboxItem].
 *  [accountId] is the account the row belongs to. */
@Entity(tableName = "incident_outbox")
data class IncidentOutboxEntity(
    @PrimaryKey val clientEventId: String,
    val endpointKind: String,
    val siteId: String,
    val title: String,
    val notes: String,
    val dutySessionId: String?,
    val severity: String,
    val kind: String,
    val lat: Double?,
    val lng: Double?,
    val nfcOrQrPayload: String?,
    val photoUrl: String?,
    val photoBase64: String?,
    val photoAttached: Boolean,
    val createdAtEpochMs: Long,
    val localEvidencePath: String?,
    val accountId: String,
    val sosConfirmed: Boolean,
    val syncState: String,
    val attempts: Int,
    val lastError: String?,
    val typeKey: String? = null,
    val heldForShiftId: String? = null,
) {
    /**
     * Two rows are equal only when every property matches, so rows with the same clientEventId but
     * a different syncState or attempts count are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IncidentOutboxEntity) return false
        // Nullable properties compare equal when both are null.
        return clientEventId == other.clientEventId &&
            endpointKind == other.endpointKind &&
            siteId == other.siteId &&
            title == other.title &&
            notes == other.notes &&
            dutySessionId == other.dutySessionId &&
            severity == other.severity &&
            kind == other.kind &&
            lat == other.lat &&
            lng == other.lng &&
            nfcOrQrPayload == other.nfcOrQrPayload &&
            photoUrl == other.photoUrl &&
            photoBase64 == other.photoBase64 &&
            photoAttached == other.photoAttached &&
            createdAtEpochMs == other.createdAtEpochMs &&
            localEvidencePath == other.localEvidencePath &&
            accountId == other.accountId &&
            sosConfirmed == other.sosConfirmed &&
            syncState == other.syncState &&
            attempts == other.attempts &&
            lastError == other.lastError &&
            typeKey == other.typeKey &&
            heldForShiftId == other.heldForShiftId
    }

    /**
     * The hash must cover the same properties as equals, so a property added to one must be added
     * to the other.
     */
    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 and adds the next property's hash, so field
        // order changes the result; Int overflow simply wraps.
        var result = clientEventId.hashCode()
        result = 31 * result + endpointKind.hashCode()
        result = 31 * result + siteId.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + notes.hashCode()
        // A null property adds 0, the same as a property whose hash happens to be 0.
        result = 31 * result + (dutySessionId?.hashCode() ?: 0)
        result = 31 * result + severity.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + (lat?.hashCode() ?: 0)
        result = 31 * result + (lng?.hashCode() ?: 0)
        result = 31 * result + (nfcOrQrPayload?.hashCode() ?: 0)
        result = 31 * result + (photoUrl?.hashCode() ?: 0)
        result = 31 * result + (photoBase64?.hashCode() ?: 0)
        result = 31 * result + photoAttached.hashCode()
        result = 31 * result + createdAtEpochMs.hashCode()
        result = 31 * result + (localEvidencePath?.hashCode() ?: 0)
        result = 31 * result + accountId.hashCode()
        result = 31 * result + sosConfirmed.hashCode()
        result = 31 * result + syncState.hashCode()
        // attempts is already an Int, so its value is added directly instead of its hash.
        result = 31 * result + attempts
        result = 31 * result + (lastError?.hashCode() ?: 0)
        result = 31 * result + (typeKey?.hashCode() ?: 0)
        result = 31 * result + (heldForShiftId?.hashCode() ?: 0)
        return result
    }

    /** Projects this row to an [IncidentOutboxItem], adding the evidence metadata read from disk. */
    fun toItem(): IncidentOutboxItem {
        // The capture hash and capture time are read from the `.meta` file beside the evidence file.
        val (hash, capturedAt) = localEvidencePath?.let { path ->
            val meta = File("$path.meta")
            // If the path has no regular file beside it, for example because the .meta file was
            // never written or is a directory, both values stay null.
            if (!meta.isFile) {
                null to null
            } else {
                // Any failure reading the metadata falls back to null values.
                runCatching {
                    // These locals shadow the destructured names outside and hold only the values
                    // parsed from this file.
                    var hash: String? = null
                    var capturedAt: Long? = null
                    // The whole file is read at once; an I/O failure here is caught by runCatching
                    // and gives (null, null).
                    meta.readLines().forEach { line ->
                        val sep = line.indexOf('=')
                        // sep > 0 skips lines with no '=' and lines that start with '=', since
                        // those have an empty key.
                        if (sep > 0) {
                            val key = line.substring(0, sep)
                            // The value is everything after the first '=', so "sha256=ab=c" gives
                            // "ab=c".
                            val value = line.substring(sep + 1)
                            // Unknown keys are ignored, and when a key repeats, the last line
                            // wins. With "sha256=abc" and "capturedTimeEpochMs=42" the pair is
                            // ("abc", 42).
                            when (key) {
                                "sha256" -> hash = value.ifBlank { null }
                                "capturedTimeEpochMs" -> capturedAt = value.toLongOrNull()
                            }
                        }
                    }
                    // A blank hash or a non-numeric time becomes null on its own, without
                    // affecting the other value.
                    hash to capturedAt
                }.getOrDefault(null to null)
            }
        } ?: (null to null)
        // evidenceSha256 and capturedTimeEpochMs are not columns on this row. They are read from
        // disk again on every call, so they follow later changes to the meta file.
        return IncidentOutboxItem(
            clientEventId = clientEventId,
            endpointKind = endpointKind,
            siteId = siteId,
            title = title,
            notes = notes,
            dutySessionId = dutySessionId,
            severity = severity,
            kind = kind,
            lat = lat,
            lng = lng,
            nfcOrQrPayload = nfcOrQrPayload,
            photoUrl = photoUrl,
            photoBase64 = photoBase64,
            photoAttached = photoAttached,
            createdAtEpochMs = createdAtEpochMs,
            localEvidencePath = localEvidencePath,
            evidenceSha256 = hash,
            capturedTimeEpochMs = capturedAt,
            accountId = accountId,
            sosConfirmed = sosConfirmed,
            syncState = syncState,
            attempts = attempts,
            lastError = lastError,
            typeKey = typeKey,
            heldForShiftId = heldForShiftId,
        )
    }

    /**
     * Prints every property in constructor order, including the full notes and photoBase64 text.
     */
    override fun toString(): String =
        "IncidentOutboxEntity(clientEventId=$clientEventId, endpointKind=$endpointKind, siteId=$siteId" +
            ", title=$title, notes=$notes, dutySessionId=$dutySessionId, severity=$severity, kind=$kind" +
            ", lat=$lat, lng=$lng, nfcOrQrPayload=$nfcOrQrPayload, photoUrl=$photoUrl" +
            ", photoBase64=$photoBase64, photoAttached=$photoAttached, createdAtEpochMs=$createdAtEpochMs" +
            ", localEvidencePath=$localEvidencePath, accountId=$accountId, sosConfirmed=$sosConfirmed" +
            ", syncState=$syncState, attempts=$attempts, lastError=$lastError, typeKey=$typeKey" +
            ", heldForShiftId=$heldForShiftId)"
}
