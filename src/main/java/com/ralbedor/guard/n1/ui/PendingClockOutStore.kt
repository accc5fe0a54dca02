package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.time.CapturedTime
import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * Durable store for [PendingClockOut] records, one file per account under a single directory.
 * Writes go through a temp file and a rename.
 */
class PendingClockOutStore(val dir: File) {

    /** Saves [out] under its account; skipped when any of its ids is blank. */
    @Throws(IOException::class)
    fun save(out: PendingClockOut) {
        // read rejects blank ids, so such a record would never be returned; nothing is written.
        if (out.accountId.isBlank() || out.siteId.isBlank() || out.serverSessionId.isBlank()) return
        dir.mkdirs()
        val file = fileFor(out.accountId)
        val props = Properties().apply {
            setProperty("accountId", out.accountId)
            setProperty("siteId", out.siteId)
            setProperty("serverSessionId", out.serverSessionId)
            out.actedAt?.let {
                setProperty("actedAtWallClockMs", it.wallClockMs.toString())
                setProperty("actedAtElapsedRealtimeMs", it.elapsedRealtimeMs.toString())
                setProperty("actedAtBootCount", it.bootCount.toString())
            }
        }
        // The temp file sits in the same directory, so a failed write leaves any earlier record
        // untouched.
        val tmp = File(dir, file.name + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        // If the rename fails, the temp file is copied into place and then deleted.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /** Read the parked clock-out for [accountId], or null if absent or contaminated. */
    fun read(accountId: String): PendingClockOut? {
        if (accountId.isBlank()) return null
        val file = fileFor(accountId)
        if (!file.isFile) return null
        val props = Properties()
        // An unreadable file counts as absent rather than throwing.
        if (runCatching { file.inputStream().use { props.load(it) } }.isFailure) return null
        val storedAccountId = props.getProperty("accountId")?.trim().orEmpty()
        val siteId = props.getProperty("siteId")?.trim().orEmpty()
        val serverSessionId = props.getProperty("serverSessionId")?.trim().orEmpty()
        // Account mismatch or missing ids: don't trust the file.
        if (storedAccountId != accountId || siteId.isEmpty() || serverSessionId.isEmpty()) return null
        val actedAtWallMs = props.getProperty("actedAtWallClockMs")?.trim()?.toLongOrNull()
        val actedAtElapsedMs = props.getProperty("actedAtElapsedRealtimeMs")?.trim()?.toLongOrNull()
        val actedAtBootCount = props.getProperty("actedAtBootCount")?.trim()?.toIntOrNull()
        // The time is kept only when all three fields parse.
        val actedAt = if (actedAtWallMs != null && actedAtElapsedMs != null && actedAtBootCount != null) {
            CapturedTime(actedAtWallMs, actedAtBootCount, actedAtElapsedMs)
        } else {
            null // Malformed time stamp — keep the record, but the time falls back to null.
        }
        return PendingClockOut(accountId, siteId, serverSessionId, actedAt)
    }

    /** Remove the parked clock-out for [accountId]. */
    fun clear(accountId: String) {
        if (accountId.isBlank()) return
        fileFor(accountId).delete()
    }

    fun fileFor(accountId: String): File {
        // Hex-encodes the UTF-8 bytes so any account id makes a distinct, valid file name, e.g.
        // "ab" gives 6162.properties.
        val safe = accountId.encodeToByteArray().joinToString("") { "%02x".format(it) }
        return File(dir, "$safe.properties")
    }
}
