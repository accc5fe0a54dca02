/*
 * Stores pending round starts as one properties file per account and local patrol in dir, and
 * reads an account's files back. save names each file with fileFor and writes it through a temp
 * file. all filters dir by the account's hex prefix, rebuilds each record and drops any that fail
 * to load or lack required fields. Both depend on the shared keys and the prefixFor naming.
 * readCachedSettings separately parses the file at dir itself as JSON.
 */
package com.ralbedor.guard.n1.patrol

import android.util.Log
import androidx.work.impl.WorkerWrapper
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.ralbedor.guard.n1.time.CapturedTime
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import org.json.JSONObject

class PendingRoundStarts(
    val dir: File,
) {
    /**
     * Derives the path as a fixed child of the builder's foregroundProcessor, which must be a File
     * or the cast throws ClassCastException.
     */
    constructor(
        app: WorkerWrapper.Builder,
    ) : this(File(app.foregroundProcessor as File, "com.crashlytics.settings.json"))

    /**
     * Blank account or patrol ids are ignored without error, and saving the same pair again
     * replaces the earlier file.
     */
    fun save(start: PendingRoundStart) {
        val accountId = start.accountId
        if (accountId.isBlank()) return
        val localPatrolId = start.localPatrolId
        if (localPatrolId.isBlank()) return

        dir.mkdirs()
        val props = Properties()
        props.setProperty(KEY_ACCOUNT_ID, accountId)
        props.setProperty(KEY_LOCAL_PATROL_ID, localPatrolId)
        props.setProperty(KEY_SITE_ID, start.siteId)
        props.setProperty(KEY_ROUTE_ID, start.routeId)
        props.setProperty(KEY_DUTY_SESSION_ID, start.dutySessionId)
        props.setProperty(KEY_WALL_CLOCK_MS, start.startedAt.wallClockMs.toString())
        props.setProperty(KEY_ELAPSED_REALTIME_MS, start.startedAt.elapsedRealtimeMs.toString())
        props.setProperty(KEY_BOOT_COUNT, start.startedAt.bootCount.toString())
        // runId is written only when non-blank, so all() reads the absent key back as null.
        start.runId?.takeIf { it.isNotBlank() }?.let { props.setProperty(KEY_RUN_ID, it) }

        // Write to a temporary file first, then move it over the target.
        val target = fileFor(accountId, localPatrolId)
        // The .tmp suffix keeps half-written files out of all(), which accepts only names ending
        // in .properties.
        val tmp = File(dir, "${target.name}.tmp")
        tmp.outputStream().use { props.store(it, null) }
        // If renameTo fails, the temp file is copied over the target and then removed, so the
        // target still gets the new data.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    fun all(accountId: String): List<PendingRoundStart> {
        if (accountId.isBlank()) return emptyList()
        val prefix = prefixFor(accountId)
        // A missing dir yields an empty list, and files come back in listFiles order, which is not
        // specified.
        val files = dir.listFiles() ?: return emptyList()
        return files.mapNotNull { file ->
            if (!file.name.startsWith(prefix) || !file.name.endsWith(".properties")) return@mapNotNull null

            val props = Properties()
            val loaded = runCatching { file.inputStream().use { props.load(it) } }.isSuccess
            if (!loaded) return@mapNotNull null
            // Rechecks the stored account id so only records saved for this exact account are
            // returned.
            if (props.getProperty(KEY_ACCOUNT_ID) != accountId) return@mapNotNull null

            val localPatrolId = props.getProperty(KEY_LOCAL_PATROL_ID).orEmpty()
            val siteId = props.getProperty(KEY_SITE_ID).orEmpty()
            val routeId = props.getProperty(KEY_ROUTE_ID).orEmpty()
            val dutySessionId = props.getProperty(KEY_DUTY_SESSION_ID).orEmpty()
            // A missing or non-numeric time field drops the record, since CapturedTime needs all
            // three numbers.
            val wallClockMs = props.getProperty(KEY_WALL_CLOCK_MS)?.toLongOrNull() ?: return@mapNotNull null
            val elapsedRealtimeMs = props.getProperty(KEY_ELAPSED_REALTIME_MS)?.toLongOrNull() ?: return@mapNotNull null
            val bootCount = props.getProperty(KEY_BOOT_COUNT)?.toIntOrNull() ?: return@mapNotNull null
            val runId = props.getProperty(KEY_RUN_ID)?.takeIf { it.isNotBlank() }

            // Absent keys were read as empty strings above, so this also drops records missing an
            // id.
            if (localPatrolId.isBlank() || siteId.isBlank() || routeId.isBlank() || dutySessionId.isBlank()) return@mapNotNull null

            PendingRoundStart(
                localPatrolId = localPatrolId,
                accountId = accountId,
                siteId = siteId,
                routeId = routeId,
                dutySessionId = dutySessionId,
                startedAt = CapturedTime(
                    wallClockMs = wallClockMs,
                    bootCount = bootCount,
                    elapsedRealtimeMs = elapsedRealtimeMs,
                ),
                runId = runId,
            )
        }
    }

    fun fileFor(
        accountId: String,
        localPatrolId: String,
    ): File {
        // Each UTF-8 byte becomes two lowercase hex digits, so patrol "p" under account "a1" gives
        // 6131.70.properties.
        val patrolSuffix = localPatrolId.encodeToByteArray().joinToString("") { b -> "%02x".format(b) }
        return File(dir, prefixFor(accountId) + patrolSuffix + ".properties")
    }

    fun readCachedSettings(): JSONObject? {
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
        }
        var stream: FileInputStream? = null
        try {
            if (!dir.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }
                return null
            }
            // Reads the whole file at dir as text, and any I/O or JSON parse error is logged below
            // and returns null.
            stream = FileInputStream(dir)
            return JSONObject(CommonUtils.streamToString(stream))
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
            return null
        } finally {
            CommonUtils.closeOrLog(stream, "Error while closing settings cache file.")
        }
    }

    companion object {
        /**
         * save and all share these keys, so renaming one stops all() from finding values saved
         * under the old name.
         */
        private const val KEY_ACCOUNT_ID = "accountId"
        private const val KEY_LOCAL_PATROL_ID = "localPatrolId"
        private const val KEY_SITE_ID = "siteId"
        private const val KEY_ROUTE_ID = "routeId"
        private const val KEY_DUTY_SESSION_ID = "dutySessionId"
        private const val KEY_WALL_CLOCK_MS = "wallClockMs"
        private const val KEY_ELAPSED_REALTIME_MS = "elapsedRealtimeMs"
        private const val KEY_BOOT_COUNT = "bootCount"
        private const val KEY_RUN_ID = "runId"

        // File name prefix built from the account id's bytes, so one account's files can be listed together.
        @JvmStatic
        fun prefixFor(accountId: String): String {
            // Hex output has no dots, so the trailing dot marks where the account part ends and
            // one account's prefix cannot match another account's file names.
            return accountId.encodeToByteArray().joinToString("") { b -> "%02x".format(b) } + "."
        }
    }
}
