/*
 * Keeps at most one pending enter-duty record per account as a properties file named from the
 * account id. save writes a temporary file and then moves it onto the target, read rebuilds the
 * record only when every required field is present and the stored account id matches the one asked
 * for, and clear removes the file. read, save and clear all ignore a blank account id.
 */
package com.ralbedor.guard.n1.ui

import java.io.File
import java.util.Properties

/**
 * Stores one [EnterDutyRecord] per [EnterDutyRecord.accountId] as a Java properties file under
 * [dir]. Writes go to a sibling `.tmp` file that is then renamed over the target.
 */
internal class EnterDutyClientEventStore(val dir: File) {
    fun fileFor(accountId: String): File {
        // Each UTF-8 byte becomes two lowercase hex digits, so "ab" gives "6162". Negative bytes
        // also format as two digits, so the file name only ever holds 0-9 and a-f, whatever
        // characters the id contains.
        val safe = accountId.encodeToByteArray().joinToString("") { "%02x".format(it) }
        return File(dir, "$safe.properties")
    }

    /** Deletes the record of [accountId]; a blank id deletes nothing. */
    fun clear(accountId: String) {
        if (accountId.isNotBlank()) fileFor(accountId).delete()
    }

    fun read(accountId: String): EnterDutyRecord? {
        if (accountId.isBlank()) return null
        val f = fileFor(accountId)
        if (!f.isFile) return null
        val props = Properties()
        // props.load returns Unit, so getOrNull is null only when opening or parsing failed, and
        // that case is treated as no record.
        runCatching { f.inputStream().use { props.load(it) } }.getOrNull() ?: return null
        val storedAccountId = props.getProperty("accountId").orEmpty().trim()
        val ce = props.getProperty("clientEventId").orEmpty().trim()
        val site = props.getProperty("siteId").orEmpty().trim()
        val shift = props.getProperty("shiftId").orEmpty().trim()
        val lat = props.getProperty("lat")?.toDoubleOrNull()
        val lng = props.getProperty("lng")?.toDoubleOrNull()
        // A file whose stored accountId differs from the requested id, or that lacks an id, a
        // site, a shift or a parseable coordinate, is treated as absent rather than partly loaded.
        if (storedAccountId != accountId || ce.isEmpty() || site.isEmpty() || shift.isEmpty() || lat == null || lng == null) return null
        // A blank optional value reads back as null, which mirrors save leaving blank optionals
        // out of the file.
        val reason = props.getProperty("overrideReason")?.trim()?.ifEmpty { null }
        val ovId = props.getProperty("overrideRequestId")?.trim()?.ifEmpty { null }
        // An unparseable timestamp becomes null but does not reject the record.
        val saved = props.getProperty("savedAtEpochMs")?.toLongOrNull()
        return EnterDutyRecord(storedAccountId, ce, site, shift, lat, lng, reason, ovId, saved)
    }

    fun save(pending: EnterDutyRecord) {
        val accountId = pending.accountId
        val cid = pending.clientEventId
        val site = pending.siteId
        val shift = pending.shiftId
        // A record with any blank required id is dropped without error; lat and lng are not
        // checked here.
        if (accountId.isBlank() || cid.isBlank() || site.isBlank() || shift.isBlank()) return
        dir.mkdirs()
        val target = fileFor(accountId)
        val props = Properties().apply {
            setProperty("accountId", accountId)
            setProperty("clientEventId", cid)
            setProperty("siteId", site)
            setProperty("shiftId", shift)
            setProperty("lat", pending.lat.toString())
            setProperty("lng", pending.lng.toString())
            pending.overrideReason?.trim()?.takeIf { it.isNotEmpty() }?.let { setProperty("overrideReason", it) }
            pending.overrideRequestId?.trim()?.takeIf { it.isNotEmpty() }?.let { setProperty("overrideRequestId", it) }
            pending.savedAtEpochMs?.let { setProperty("savedAtEpochMs", it.toString()) }
        }
        // The target is replaced only after the complete properties have been written to this
        // sibling file.
        val tmp = File(dir, target.name + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        if (!tmp.renameTo(target)) {
            // If the rename fails, the record is copied over the target with overwrite and the
            // temporary file is removed.
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }
}
