package com.ralbedor.guard.n1.patrol

import android.content.Context
import java.io.File
import java.util.Properties

/**
 * Keeps the current patrol round per account in [dir], one file per account, so it survives a
 * process death. Only a round in progress or closing is saved.
 */
class PatrolSessionStore(private val dir: File) {

    /**
     * Save the live round. When the live file holds a round kept for a shift under another id, that
     * round is first set aside in its own `.held` file so it is not overwritten.
     * Keyed by the account, so a second login on the device does not resume the first guard's patrol.
     */
    fun save(accountId: String, session: PatrolSession) {
        // Any other state returns without touching the file, so a round that leaves these states
        // keeps its last saved file until [clear].
        if (accountId.isBlank() || session.state !in KEPT) return
        dir.mkdirs()
        // A held round with a different id is moved aside rather than replaced.
        val current = read(accountId)
        // Saving the same round again, or over a round that is not held, overwrites the live file
        // in place.
        if (current != null && current.heldForShiftId != null && current.id != session.id) {
            val live = fileFor(accountId)
            // Named with the held round's id, the form [setAsideFiles] matches.
            live.renameTo(File(dir, "${live.nameWithoutExtension}.${current.id}.held"))
        }
        val props = Properties().apply {
            setProperty("accountId", accountId)
            setProperty("id", session.id)
            setProperty("state", session.state.name)
            setProperty("routeId", session.routeId)
            setProperty("siteId", session.siteId)
            setProperty("dutySessionId", session.dutySessionId ?: "")
            setProperty("serverRunId", session.serverRunId ?: "")
            // Ids are comma-joined and split on commas when read, so an id that contains a comma
            // does not read back whole.
            setProperty("completedCheckpointIds", session.completedCheckpointIds.joinToString(","))
            setProperty("skippedCheckpointIds", session.skippedCheckpointIds.joinToString(","))
            session.startedAtEpochMs?.let { setProperty("startedAtEpochMs", it.toString()) }
            session.completedAtEpochMs?.let { setProperty("completedAtEpochMs", it.toString()) }
            session.heldForShiftId?.let { setProperty("heldForShiftId", it) }
            // Zero is left out, and a missing value reads back as 0.
            if (session.pointsLeftAtClose > 0) setProperty("pointsLeftAtClose", session.pointsLeftAtClose.toString())
        }
        val live = fileFor(accountId)
        // Written to a side file and then renamed, so a crash mid-write leaves the previous live
        // round intact.
        val tmp = File(dir, live.name + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        if (!tmp.renameTo(live)) {
            tmp.copyTo(live, overwrite = true)
            tmp.delete()
        }
    }

    /** The round in the live file, or null when there is none. Set-aside files are not read here. */
    fun read(accountId: String): PatrolSession? {
        if (accountId.isBlank()) return null
        return readFile(fileFor(accountId), accountId)
    }

    /**
     * The round held for [shiftId], or null. A set-aside round found for it is saved back as the
     * live round and its `.held` file removed.
     */
    fun takeHeld(accountId: String, shiftId: String): PatrolSession? {
        if (accountId.isBlank()) return null
        val current = read(accountId)
        if (current?.heldForShiftId == shiftId) return current
        // A live round that is not held is never replaced.
        if (current != null && current.heldForShiftId == null) return null
        // The first matching file wins.
        val held = setAsideFiles(accountId).firstOrNull { readFile(it, accountId)?.heldForShiftId == shiftId } ?: return null
        val session = readFile(held, accountId) ?: return null
        // A live round held for another shift with a different id is set aside by [save] first.
        // The `.held` file is deleted only after the save.
        save(accountId, session)
        held.delete()
        return session
    }

    /** The shift ids of all held rounds for this account, set aside and live. */
    fun heldShifts(accountId: String): List<String> {
        if (accountId.isBlank()) return emptyList()
        // The live file comes last in the list.
        val files = setAsideFiles(accountId) + listOf(fileFor(accountId))
        return files.mapNotNull { readFile(it, accountId)?.heldForShiftId }
    }

    /**
     * The round held for [shiftId] now belongs to the confirmed duty session [sessionId]: it is
     * saved as the live round, no longer held.
     */
    fun release(accountId: String, shiftId: String, sessionId: String) {
        val held = takeHeld(accountId, shiftId) ?: return
        save(accountId, held.copy(heldForShiftId = null, dutySessionId = sessionId))
    }

    /** Delete the live round. A held round is kept. */
    fun clear(accountId: String) {
        if (accountId.isBlank()) return
        // A held round survives this, so it can still be taken by [takeHeld].
        if (read(accountId)?.heldForShiftId != null) return
        fileFor(accountId).delete()
    }

    /** The set-aside round files of this account, named `<key>.<roundId>.held`. */
    private fun setAsideFiles(accountId: String): List<File> {
        // The base is hex only, so the added dot keeps out another account whose key merely starts
        // with the same digits.
        val base = fileFor(accountId).nameWithoutExtension
        return dir.listFiles()?.filter { it.name.startsWith("$base.") && it.name.endsWith(".held") }.orEmpty()
    }

    private fun fileFor(accountId: String): File {
        // Hex of the UTF-8 bytes keeps the name to 0-9 and a-f: "ab" becomes "6162.properties".
        val key = accountId.toByteArray().joinToString("") { "%02x".format(it) }
        return File(dir, "$key.properties")
    }

    private fun readFile(file: File, accountId: String): PatrolSession? {
        if (!file.isFile) return null
        val props = Properties()
        if (runCatching { file.inputStream().use { props.load(it) } }.isFailure) return null
        // A file left from another account under the same key is ignored.
        if (props.getProperty("accountId") != accountId) return null

        val id = props.getProperty("id").orEmpty()
        val routeId = props.getProperty("routeId").orEmpty()
        val siteId = props.getProperty("siteId").orEmpty()
        if (id.isBlank() || routeId.isBlank() || siteId.isBlank()) return null

        return PatrolSession(
            id = id,
            routeId = routeId,
            siteId = siteId,
            dutySessionId = props.getProperty("dutySessionId").orEmpty().ifBlank { null },
            serverRunId = props.getProperty("serverRunId").orEmpty().ifBlank { null },
            state = if (props.getProperty("state") == "Closing") PatrolSessionState.Closing else PatrolSessionState.InProgress,
            completedCheckpointIds = props.getProperty("completedCheckpointIds").orEmpty()
                .split(',').filter { it.isNotBlank() }.toSet(),
            skippedCheckpointIds = props.getProperty("skippedCheckpointIds").orEmpty()
                .split(',').filter { it.isNotBlank() }.toSet(),
            startedAtEpochMs = props.getProperty("startedAtEpochMs")?.toLongOrNull(),
            completedAtEpochMs = props.getProperty("completedAtEpochMs")?.toLongOrNull(),
            heldForShiftId = props.getProperty("heldForShiftId").orEmpty().ifBlank { null },
            pointsLeftAtClose = props.getProperty("pointsLeftAtClose")?.toIntOrNull() ?: 0,
        )
    }

    companion object {
        /** The store of the app's patrol rounds, under its files directory. */
        fun create(context: Context): PatrolSessionStore = PatrolSessionStore(File(context.filesDir, "patrol-session"))

        /** The only states that are saved. */
        private val KEPT = setOf(PatrolSessionState.InProgress, PatrolSessionState.Closing)
    }
}
