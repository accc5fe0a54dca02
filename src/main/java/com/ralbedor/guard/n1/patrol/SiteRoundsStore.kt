/*
 * Keeps one site's patrol routes per account in a Java properties file named by the hex of the
 * account id. save writes header keys plus numbered route entries to a .tmp file, then moves it
 * over the target. read checks the stored account and site against the request, then rebuilds the
 * routes. The file name depends only on the account, so saving a second site replaces the first.
 */
package com.ralbedor.guard.n1.patrol

import com.ralbedor.guard.n1.cache.SiteRouteCacheJson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Persists the fetched patrol rounds of a site, keyed by the account id. Writes go to a tmp
 * file that is then renamed over the target; any load or decode error reads as absent.
 */
class SiteRoundsStore(private val dir: File) {

    fun read(accountId: String, siteId: String): SavedRounds? {
        if (accountId.isBlank()) return null
        val file = fileFor(accountId)
        if (!file.isFile) return null
        val p = Properties()
        if (runCatching { FileInputStream(file).use { p.load(it) } }.isFailure) return null
        // If the stored site differs from the requested one, the read returns null even when the
        // file exists.
        if (p.getProperty("accountId") != accountId) return null
        if (p.getProperty("siteId") != siteId) return null

        // A missing or non-numeric timestamp or count makes the whole file read as absent.
        val fetchedAt = p.getProperty("savedAtEpochMs")?.toLongOrNull() ?: return null
        val count = p.getProperty("count")?.toIntOrNull() ?: return null
        // Entries run from 0 to count-1. An entry with a blank id or name, or with checkpoints
        // that fail to decode or decode empty, is dropped, so the list can be shorter than count.
        val routes = (0 until count).mapNotNull { i ->
            val id = p.getProperty("$i.id").orEmpty()
            val name = p.getProperty("$i.name").orEmpty()
            val enc = p.getProperty("$i.checkpoints").orEmpty()
            val cps = runCatching { SiteRouteCacheJson.decodeCheckpoints(enc) }.getOrNull()
            if (id.isBlank() || name.isBlank() || cps == null || cps.isEmpty()) return@mapNotNull null
            PatrolRoute(id, siteId, name, cps)
        }
        return SavedRounds(siteId, routes, fetchedAt)
    }

    fun save(accountId: String, siteId: String, routes: List<PatrolRoute>, fetchedAtEpochMs: Long) {
        if (accountId.isBlank() || siteId.isBlank()) return
        // Only routes for this site are kept, so count equals the number of entries written.
        val mine = routes.filter { it.siteId == siteId }
        dir.mkdirs()
        val p = Properties().apply {
            setProperty("accountId", accountId)
            setProperty("siteId", siteId)
            setProperty("savedAtEpochMs", fetchedAtEpochMs.toString())
            setProperty("count", mine.size.toString())
            mine.forEachIndexed { i, route ->
                setProperty("$i.id", route.id)
                setProperty("$i.name", route.name)
                setProperty("$i.checkpoints", SiteRouteCacheJson.encodeCheckpoints(route.checkpoints))
            }
        }
        val finalFile = fileFor(accountId)
        val tmp = File(dir, "${finalFile.name}.tmp")
        FileOutputStream(tmp).use { p.store(it, null) }
        // If the rename fails, the tmp content is copied over the target and the tmp is deleted.
        if (!tmp.renameTo(finalFile)) {
            tmp.copyTo(finalFile, overwrite = true)
            tmp.delete()
        }
    }

    // Hex-encodes the account id so it is safe as a file name.
    fun fileFor(accountId: String): File {
        // Each byte becomes two lowercase hex digits, e.g. "ab" gives 6162.
        val safe = accountId.encodeToByteArray().joinToString("") { "%02x".format(it) }
        return File(dir, "$safe.properties")
    }
}
