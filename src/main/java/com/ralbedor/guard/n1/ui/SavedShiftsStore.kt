package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.GuardShiftDto
import com.ralbedor.guard.n1.api.SiteDto
import com.ralbedor.guard.n1.api.toDomain
import com.ralbedor.guard.n1.duty.AssignedShift

import java.io.File
import java.io.FileOutputStream
import java.util.Properties

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * On-device cache of the shift and site tables. Each account's cache is its
 * own properties file, named by the hex of the UTF-8 account id, so an
 * account id can never escape the store directory.
 *
 * Unreadable or corrupt files read as "no cache". All calls are blocking
 * file I/O.
 */
internal class SavedShiftsStore(internal val dir: File) {
    /**
     * The 0xff mask turns negative bytes into 00..ff, so each byte gives two hex digits. For
     * example, "ab" becomes 6162.properties and "é" becomes c3a9.properties.
     */
    private fun fileFor(accountId: String): File = File(
        dir,
        accountId.encodeToByteArray().joinToString("") { "%02x".format(it.toInt() and 0xff) } +
            ".properties",
    )

    /** The stored properties for exactly this account, or null — the stored
     *  account id must match. */
    private fun load(accountId: String): Properties? {
        // A blank id never maps to a file.
        if (accountId.isBlank()) return null
        val file = fileFor(accountId).takeIf { it.isFile } ?: return null
        val properties = Properties()
        // A failed load reads as no cache rather than throwing.
        runCatching { file.inputStream().use { properties.load(it) } }
            .getOrElse { return null }
        // The stored id is trimmed and must equal the requested id exactly. Otherwise the file
        // counts as absent.
        return properties.takeIf { it.getProperty("accountId")?.trim().orEmpty() == accountId }
    }

    /** The cached snapshot for this account, or null. At least one table's
     *  cache must be present; a corrupt half drops only itself. */
    fun read(accountId: String): SavedShifts? {
        val properties = load(accountId) ?: return null
        val shifts = properties.getProperty("shifts")?.let {
            runCatching {
                json.decodeFromString(SHIFTS, it).mapNotNull { dto -> dto.toDomain() }
            }.getOrNull()
        }
        val sites = properties.getProperty("sites")?.let {
            runCatching { json.decodeFromString(SITES, it) }.getOrNull()
        }
        // With both tables missing or corrupt, the result is null rather than an empty snapshot.
        if (shifts == null && sites == null) return null
        return SavedShifts(
            accountId = accountId,
            shifts = shifts,
            savedAtEpochMs = properties.getProperty("shiftsSavedAtEpochMs")
                ?.trim()?.toLongOrNull() ?: 0L,
            sites = sites,
        )
    }

    /** Read-modify-write of the account's file, written through a temp file
     *  so a crash mid-write never leaves a truncated one behind. */
    private fun update(accountId: String, modify: (Properties) -> Unit) {
        if (accountId.isBlank()) return
        // If the existing file is unreadable, a fresh set replaces it. That loses its other keys,
        // such as sites.
        val properties = load(accountId) ?: Properties()
        // This is written on every save so that load's id check matches on the next read.
        properties.setProperty("accountId", accountId)
        modify(properties)
        dir.mkdirs()
        val target = fileFor(accountId)
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val temp = File(dir, target.name + ".tmp")
        FileOutputStream(temp).use { properties.store(it, null) }
        // renameTo signals failure by returning false, not by throwing. In that case the copy is
        // what writes the target.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

    /** [savedAtEpochMs] is set only alongside the shift list it dates. */
    fun saveShifts(accountId: String, shifts: List<AssignedShift>, savedAtEpochMs: Long) =
        update(accountId) {
            it.setProperty(
                "shifts",
                json.encodeToString(
                    SHIFTS,
                    shifts.map { shift ->
                        GuardShiftDto(
                            shift.id,
                            shift.siteId,
                            shift.siteName,
                            shift.postId,
                            shift.postName,
                            shift.startsAt.toString(),
                            shift.endsAt.toString(),
                            shift.status,
                            null,
                            shift.cancelReason,
                            shift.clockInOpensAt.toString(),
                            shift.clockInClosesAt.toString(),
                        )
                    },
                ),
            )
            // This is set in the same write as the shift list, so the timestamp always dates the
            // list it sits with.
            it.setProperty("shiftsSavedAtEpochMs", savedAtEpochMs.toString())
        }

    /** Replaces the cached site table; the shift table is left as it is. */
    fun saveSites(accountId: String, sites: List<SiteDto>) =
        update(accountId) { it.setProperty("sites", json.encodeToString(SITES, sites)) }

    private companion object {
        /**
         * Extra fields in the stored JSON do not fail the decode.
         */
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        val SHIFTS = ListSerializer(GuardShiftDto.serializer())
        val SITES = ListSerializer(SiteDto.serializer())
    }
}
