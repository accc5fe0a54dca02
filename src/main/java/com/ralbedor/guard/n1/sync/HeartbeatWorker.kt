/*
 * Builds one device heartbeat per run and posts it to the server together with readings saved from
 * earlier failed runs. The reading combines duty and location state from the credential store and
 * the saved duty, battery level, the time from the server clock anchor, and outbox queue counts
 * read from the Room database. A 201 reply stores the server's app versions and the state just
 * sent and clears the backlog; 400 or 413 drops the backlog and the reading; any other failure may
 * append the reading to the capped backlog. The run then re-enqueues itself as unique work, so
 * each run schedules the next one.
 */
package com.ralbedor.guard.n1.sync

import android.annotation.SuppressLint
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.room.useReaderConnection
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.HeartbeatResponse
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.location.DutyGpsWatchdog
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.QueueSummary
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.time.ServerClock
import com.ralbedor.guard.n1.time.ServerTimeAnchor
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Envoie le heartbeat de l'appareil avec le backlog en attente. Si l'envoi
 *  échoue pendant un service, le relevé courant rejoint le backlog (borné à
 *  240 relevés) ; le worker se replanifie ensuite lui-même. */
class HeartbeatWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    @SuppressLint("HardwareIds") // lecture de ANDROID_ID
    override suspend fun doWork(): Result {
        val context = applicationContext
        val credentialStore = GuardCredentialStore.get(context)
        // Without a profile or access token the run ends as a success and does not reschedule
        // itself, so heartbeats stop until schedule, enqueue or sendIfChanged queues a new run.
        val credentials = credentialStore.profile.value ?: return Result.success()
        val bearer = credentialStore.accessToken()
        if (bearer.isBlank()) return Result.success()

        // A saved duty counts only when it belongs to the signed-in account, so a duty left by
        // another account reads as off duty.
        val duty = LocationDuty.saved(context)?.takeIf { it.accountId == credentials.accountId }
        // onDuty, permitted, enabled.
        val observedState = PhoneLocationState(
            duty != null,
            DutyGpsWatchdog.hasLocationPermission(context),
            DutyGpsWatchdog.isLocationEnabled(context),
        )
        // The duty's site wins, else the account's first site; with no site at all the run ends
        // without rescheduling.
        val siteId = duty?.siteId ?: credentials.siteIds.firstOrNull() ?: return Result.success()

        // --- construction du corps ------------------------------------------
        val batteryManager = context.getSystemService(BatteryManager::class.java)
        // A missing BatteryManager gives 0, and the value is later clamped to 0..100.
        val batteryPercent = batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?: 0

        // Restaure l'ancre d'horloge serveur persistée si elle date du même
        // démarrage de l'appareil.
        if (ServerClock.anchor == null) {
            // Defaults to 0 when the boot count setting cannot be read.
            val bootCount = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.BOOT_COUNT, 0,
            )
            val prefs = context.getSharedPreferences("server_clock", Context.MODE_PRIVATE)
            // elapsedRealtime restarts at each boot, so a stored anchor is reused only when its
            // saved boot count equals the current one.
            if (prefs.contains("server_ms") &&
                prefs.getInt("boot", -1) == bootCount
            ) {
                val boot = ServerTimeAnchor(
                    prefs.getLong("server_ms", 0L),
                    prefs.getLong("elapsed_ms", 0L),
                )
                // Checked again so an anchor that is already set is never overwritten by the
                // stored one.
                if (ServerClock.anchor == null) {
                    ServerClock.anchor = boot
                }
            }
        }
        val epochNow = System.currentTimeMillis()
        val elapsedNow = try {
            SystemClock.elapsedRealtime()
        } catch (_: RuntimeException) {
            // Fallback monotonic milliseconds if elapsedRealtime throws.
            System.nanoTime() / 1_000_000
        }
        // With an anchor, the time is the server epoch projected to the current elapsed time;
        // without one it is the phone's wall clock.
        val observedAt: Instant = ServerClock.anchor?.let {
            val now = it.serverEpochAt(elapsedNow)
            Instant.ofEpochMilli(minOf(epochNow - (epochNow - now), now))
        } ?: Instant.ofEpochMilli(epochNow)

        // Each key is an outbox table name, mapped to its row count and oldest timestamp.
        val queueByKind = queues(context)

        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )

        // Compteurs tenus par le téléphone, 0 quand absents.
        val phoneCounters = context
            .getSharedPreferences("phone_counters", Context.MODE_PRIVATE)
        // Every key in PhoneCounters.KEYS is sent, and a counter never stored reads as 0.
        val phoneCounterValues = PhoneCounters.KEYS.associateWith { key ->
            phoneCounters.getLong(key, 0L)
        }

        val queues = queueByKind.mapValues { it.value.count }
        val oldestEpochMs = queueByKind.values.mapNotNull { it.oldestEpochMs }.minOrNull()
        // Example: observedAt 1_000_000 and oldest row 940_000 give 60_000 ms; an oldest row later
        // than observedAt gives 0, and no rows at all gives null.
        val queueOldestAgeMs = oldestEpochMs?.let { (observedAt.toEpochMilli() - it).coerceAtLeast(0) }

        // The session id is sent only while on duty and only if UUID.fromString accepts it.
        // Tracking is "active" only when on duty, permitted and enabled all hold.
        val heartbeat = Heartbeat(
            androidId.orEmpty().ifBlank { "unknown" },
            siteId,
            "0.9.4",
            467778.takeIf { it > 0 },
            Build.MODEL,
            batteryPercent.coerceIn(0, 100),
            observedState.onDuty,
            // un identifiant de session n'est transmis que s'il est un UUID valide
            duty?.sessionId?.takeIf { observedState.onDuty && runCatching { UUID.fromString(it) }.isSuccess },
            queues,
            queueOldestAgeMs,
            mapOf(
                "location" to if (observedState.permitted) "granted" else "denied",
            ),
            if (observedState.onDuty && observedState.permitted && observedState.enabled) {
                "active"
            } else {
                "inactive"
            },
            null,
            0L,
            phoneCounterValues,
            observedAt.toString(),
            emptyList(),
        )

        val prefs = context.getSharedPreferences("device_heartbeat", Context.MODE_PRIVATE)
        // The stored backlog is used only if it was saved for this same non-blank account. A
        // missing or undecodable backlog becomes empty, as does a mismatch.
        val backlog = if (credentials.accountId.isNotBlank() &&
            prefs.getString("backlog_guard", null) == credentials.accountId
        ) prefs.getString("backlog", null)
            ?.let { runCatching { json.decodeFromString<List<Heartbeat>>(it) }.getOrNull() }
            .orEmpty()
        else emptyList()

        // Envoi du relevé courant accompagné du backlog en attente.
        val client = GuardApiClient(ApiEndpoints.base, bearer)
        // The backlog is attached only to the sent payload; heartbeat itself keeps its own empty
        // backlog, so nested backlogs never build up.
        val payload = client.json.encodeToString(Heartbeat.serializer(), heartbeat.copy(backlog = backlog))
        // A blank token yields a 401 error without any network call.
        val send = if (client.accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val builder = Request.Builder()
                .url(client.root + "/v1/devices/heartbeat")
            // applyAuth adds the authorization header to the builder.
            client.applyAuth(builder)
            builder.header("Content-Type", "application/json")
            val request = builder.post(payload.toRequestBody(client.media)).build()
            try {
                client.client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    val code = response.code
                    // Only 201 counts as success; any other status, including other 2xx codes,
                    // becomes an Err.
                    if (code == 201) {
                        ApiResult.Ok(client.json.decodeFromString(HeartbeatResponse.serializer(), text))
                    } else {
                        // A body that is not a valid ErrorBody leaves errorBody null, and
                        // errorMessage then works from the raw text and status code.
                        val errorBody = runCatching {
                            client.json.decodeFromString(ErrorBody.serializer(), text)
                        }.getOrNull()
                        val message = GuardApiClient.errorMessage(errorBody, text, code)
                        // onUnauthorized is called only for a 401 sent with a non-blank token.
                        if (code == 401 && client.accessToken.isNotBlank()) {
                            client.onUnauthorized()
                        }
                        ApiResult.Err(
                            response.code,
                            if (code == 401 || code == 403) {
                                "unauthorized/forbidden (fail closed): $message"
                            } else {
                                message
                            },
                            RetryAfter.seconds(response.header("Retry-After")),
                            errorBody?.error,
                            errorBody?.attemptsLeft,
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception raised while sending or decoding, including a 201 body that fails
                // to decode, is turned into an error result by asNetworkErr.
                asNetworkErr(e)
            }
        }

        if (send is ApiResult.Ok) {
            // mémorise les versions d'application annoncées par le serveur
            val pinned = send.value.minAppVersion
            val pinnedCode = send.value.latestAppVersionCode
            // The minimum version is only overwritten, never cleared. The latest version code is
            // removed when the server omits it or sends a value of 0 or less.
            val update = context.getSharedPreferences("scg_app_update", Context.MODE_PRIVATE).edit()
            if (!pinned.isNullOrBlank()) {
                update.putString("min_app_version", pinned)
            }
            if (pinnedCode != null && pinnedCode > 0) {
                update.putInt("latest_app_version_code", pinnedCode)
            } else {
                update.remove("latest_app_version_code")
            }
            update.apply()
            // The state is saved only here, on a 201. lastSent and sendIfChanged therefore compare
            // against the state the server last accepted.
            prefs.edit()
                .putBoolean("sent_on_duty", observedState.onDuty)
                .putBoolean("sent_permitted", observedState.permitted)
                .putBoolean("sent_enabled", observedState.enabled)
                .apply()
            // The sent backlog was delivered with this heartbeat, so it is cleared.
            saveBacklog(context, credentials.accountId, emptyList())
        } else {
            val status = (send as? ApiResult.Err)?.status
            // Neither the backlog nor the current reading is kept after these statuses.
            if (status == 400 || status == 413) {
                // Contenu refusé par le serveur : le renvoyer ne servirait à rien.
                saveBacklog(context, credentials.accountId, emptyList())
            } else {
                // Pendant un service (courant ou dernier connu), le relevé
                // courant rejoint le backlog pour le prochain envoi.
                val lastSentState = lastSent(context)
                // Having no accepted heartbeat yet counts as off duty.
                val sentOnDuty = lastSentState?.onDuty == true
                // The newest backlog entry decides, else the last accepted state. Example: off
                // duty now but the last entry is on duty, so this reading is appended and records
                // the end of duty.
                val lastBacklogOnDuty = backlog.lastOrNull()?.activeDuty ?: sentOnDuty
                // takeLast keeps the newest 240. Example: 240 stored plus one new reading drops
                // the oldest.
                val updatedBacklog = if (
                    heartbeat.activeDuty ||
                    lastBacklogOnDuty
                ) {
                    (backlog + heartbeat.copy(backlog = emptyList())).takeLast(240)
                } else {
                    // Off duty with no duty before it, so the reading is dropped and the backlog
                    // stays as it was.
                    backlog
                }
                saveBacklog(context, credentials.accountId, updatedBacklog)
            }
        }

        // replanifie le prochain heartbeat si le worker n'a pas été arrêté
        if (stopReason == -256) {
            // The next run comes 60 s later while on duty, or 300 s later off duty. Only off-duty
            // runs wait for a network connection; on-duty runs always run, so failed readings
            // reach the backlog.
            enqueue(
                context,
                if (observedState.onDuty) 60_000L else 300_000L,
                !observedState.onDuty,
            )
        }
        return Result.success()
    }

    companion object {
        /**
         * Default configuration, used to store and read the backlog in preferences.
         */
        val json = Json {}

        /**
         * The single unique-work name, so KEEP and REPLACE act on one heartbeat chain.
         */
        private const val WORK = "scg-heartbeat"

        /**
         * The queued rows of each outbox table, counted with the oldest row's time; the table name
         * is the kind the server sees.
         */
        private val QUEUES = listOf(
            "checkpoint_outbox" to "createdAtEpochMs",
            "incident_outbox" to "createdAtEpochMs",
            "sos_details_outbox" to "createdAtEpochMs",
            "post_order_ack_outbox" to "createdAtEpochMs",
            "task_outbox" to "createdAtEpochMs",
            "porter_event_outbox" to "createdAtEpochMs",
            "parcel_event_outbox" to "createdAtEpochMs",
            "logbook_event_outbox" to "createdAtEpochMs",
            "logbook_note_outbox" to "createdAtEpochMs",
            "logbook_edit_outbox" to "createdAtEpochMs",
            "resident_request_outbox" to "createdAtEpochMs",
            "household_edit_outbox" to "createdAtEpochMs",
            "media_outbox" to "capturedAtEpochMs",
            "position_outbox" to "recordedAtEpochMs",
        )

        /** Starts the heartbeat at launch, leaving one already waiting alone. */
        fun schedule(context: Context) = enqueue(context, policy = ExistingWorkPolicy.KEEP)

        /**
         * Sends a heartbeat after [delayMs], replacing one still waiting. With [needsNetwork] it
         * waits for the network; a run without it keeps its reading in the backlog.
         */
        fun enqueue(
            context: Context,
            delayMs: Long = 0L,
            needsNetwork: Boolean = false,
            policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE,
        ) {
            // Built from scratch on each call; without needsNetwork it has no constraints.
            val request = OneTimeWorkRequestBuilder<HeartbeatWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .apply {
                    if (needsNetwork) {
                        setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    }
                }
                .build()
            // KEEP leaves an existing heartbeat untouched; REPLACE swaps a waiting one for this
            // request.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK, policy, request)
        }

        /** Sends a heartbeat now when duty, location permission or location switch differ from the last one sent. */
        fun sendIfChanged(context: Context) {
            // Without a profile nothing is enqueued.
            val profile = GuardCredentialStore.get(context).profile.value ?: return
            val duty = LocationDuty.saved(context)?.takeIf { it.accountId == profile.accountId }
            val now = PhoneLocationState(
                duty != null,
                DutyGpsWatchdog.hasLocationPermission(context),
                DutyGpsWatchdog.isLocationEnabled(context),
            )
            // Nothing sent yet counts as a change.
            if (now != lastSent(context)) enqueue(context)
        }

        /** The state the server last accepted, or null before the first accepted heartbeat. */
        internal fun lastSent(context: Context): PhoneLocationState? {
            val prefs = context.getSharedPreferences("device_heartbeat", Context.MODE_PRIVATE)
            // The sent_on_duty key is written only after a 201, so its absence means no heartbeat
            // has been accepted yet.
            if (!prefs.contains("sent_on_duty")) return null
            return PhoneLocationState(
                prefs.getBoolean("sent_on_duty", false),
                prefs.getBoolean("sent_permitted", false),
                prefs.getBoolean("sent_enabled", false),
            )
        }

        /** Keeps [backlog] for [accountId]'s next heartbeat; an empty one is dropped. */
        internal fun saveBacklog(context: Context, accountId: String, backlog: List<Heartbeat>) {
            val prefs = context.getSharedPreferences("device_heartbeat", Context.MODE_PRIVATE).edit()
            if (backlog.isEmpty()) {
                // The account key is removed along with the backlog, so a stale owner never stays
                // behind.
                prefs.remove("backlog").remove("backlog_guard")
            } else {
                // The account id saved here is the one doWork checks before it reuses the backlog.
                prefs.putString("backlog", json.encodeToString(ListSerializer(Heartbeat.serializer()), backlog))
                    .putString("backlog_guard", accountId)
            }
            // apply writes to disk asynchronously.
            prefs.apply()
        }

        /** Queue size and oldest entry of each outbox; a table that can't be read is left out. */
        internal suspend fun queues(context: Context): Map<String, QueueSummary> =
            GuardDatabase.get(context).useReaderConnection { connection ->
                QUEUES.mapNotNull { (table, column) ->
                    runCatching {
                        // The table and column names come only from the QUEUES constant. On an
                        // empty table MIN returns NULL, giving count 0 and a null oldest time.
                        connection.usePrepared("SELECT COUNT(*), MIN($column) FROM $table") { stmt ->
                            stmt.step()
                            // Any failure in the query or read makes runCatching give null, and
                            // mapNotNull then leaves that table out of the map.
                            table to QueueSummary(stmt.getLong(0).toInt(), if (stmt.isNull(1)) null else stmt.getLong(1))
                        }
                    }.getOrNull()
                }.toMap()
            }
    }
}
