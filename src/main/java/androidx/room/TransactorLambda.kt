/*
 * A single Function1 runs one of many unrelated actions, chosen by the integer id fixed at
 * construction. Each call casts its one argument to the type its branch expects and returns either
 * a value or Unit. The actions are SQLite statement steps and outbox queries, Json builder
 * settings, URL encoding, thread sleep, Compose semantics, WebRTC renderer release, byte-to-hex
 * formatting, location conversion, and two authenticated GET requests through GuardApiClient.
 * Branches share no state beyond id, so calls may come in any order.
 */
package androidx.room

import android.location.Location

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.CallEnvelopeDto
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.IceServersDto
import com.ralbedor.guard.n1.api.LogbookEntryDto
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.location.toFixCandidate
import com.ralbedor.guard.n1.outbox.CheckpointOutboxEntity
import com.ralbedor.guard.n1.outbox.QueueSummary

import java.net.URLEncoder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

import okhttp3.Request

import org.webrtc.SurfaceViewRenderer

/**
 * Any id outside 0..28 falls to the last branch, so an unknown id runs the full outbox query
 * against p0 instead of failing at once.
 */
public class TransactorLambda(private val id: Int) : Function1<Any?, Any?> {
  /**
   * Each branch casts p0 before doing any work, so an argument of the wrong type throws
   * ClassCastException with no side effect.
   */
  public override fun invoke(p0: Any?): Any? {
    return when(id) {
      0 -> {
        val _stmt: SQLiteStatement = p0 as SQLiteStatement
        // Returns the Boolean from step, which is true while a row is available; the caller keeps
        // ownership of the statement and closes it.
        _stmt.step()
      }
      1 -> {
        val _stmt: SQLiteStatement = p0 as SQLiteStatement
        // Reads column 0 of every row as a Long narrowed to Int; duplicates collapse in the set,
        // and no rows gives an empty set.
        val _result: Set<Int> = buildSet {
          while (_stmt.step()) {
            val _item: Int
            _item = _stmt.getLong(0).toInt()
            add(_item)
          }
        }
        _result
      }
      2 -> {
        val builder: JsonBuilder = p0 as JsonBuilder
        // Unknown keys in incoming JSON are skipped instead of failing decode, and properties
        // equal to their defaults are left out when encoding.
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = false
        Unit
      }
      3 -> {
        val `it`: String = p0 as String
        // URLEncoder does form encoding, so "a b/c" becomes "a+b%2Fc", with the space turned into
        // "+" rather than "%20".
        URLEncoder.encode(`it`, Charsets.UTF_8.name())
      }
      4 -> {
        val millis: Long = p0 as Long
        // Blocks the calling thread; a negative value throws IllegalArgumentException and an
        // interrupt throws InterruptedException.
        Thread.sleep(millis)
        Unit
      }
      5 -> {
        val configuration: SemanticsConfiguration = p0 as SemanticsConfiguration
        configuration.heading()
        Unit
      }
      6 -> {
        val builder: JsonBuilder = p0 as JsonBuilder
        builder.ignoreUnknownKeys = true
        Unit
      }
      7 -> {
        val builder: JsonBuilder = p0 as JsonBuilder
        builder.ignoreUnknownKeys = true
        Unit
      }
      8 -> {
        val configuration: SemanticsConfiguration = p0 as SemanticsConfiguration
        configuration.heading()
        Unit
      }
      9 -> {
        val configuration: SemanticsConfiguration = p0 as SemanticsConfiguration
        // Polite lets accessibility services announce changes to this node without interrupting
        // speech already in progress.
        configuration.liveRegion = LiveRegionMode.Polite
        Unit
      }
      10 -> {
        val renderer: SurfaceViewRenderer = p0 as SurfaceViewRenderer
        // Frees the renderer's resources, so the renderer must not be drawn to after this call.
        renderer.release()
        Unit
      }
      11 -> {
        val builder: JsonBuilder = p0 as JsonBuilder
        builder.ignoreUnknownKeys = true
        Unit
      }
      12 -> {
        val client: GuardApiClient = p0 as GuardApiClient
        val accessToken: String = client.accessToken
        // A blank token returns Err(401) before any network call, and onUnauthorized is not
        // invoked on this path.
        if (accessToken.isBlank()) {
          ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
          val req: Request.Builder = Request.Builder()
          // The path is appended straight to client.root with no separator handling.
          req.url(client.root + "/v1/threads/guard/me/calls/live")
          val request: Request = req.header("Authorization", "Bearer ${client.accessToken}").build()
          try {
            // execute() is synchronous and blocks this thread; use closes the response even when
            // decoding throws.
            client.client.newCall(request).execute().use { response ->
              val raw: String = response.body?.let { (it.string()) } ?: ""
              val code: Int = response.code
              val j: Json = client.json
              if (code !in 200..299) {
                // runCatching turns a non-JSON or empty error body into a null ErrorBody instead
                // of an exception, and errorMessage then works from raw and code.
                val err: ErrorBody? = runCatching<ErrorBody> {
                  j.decodeFromString(ErrorBody.serializer(), raw)
                }.getOrNull()
                val msg: String = GuardApiClient.errorMessage(err, raw, code)
                // Only 401 fires the unauthorized callback; 403 is annotated below but does not
                // trigger it.
                if (code == 401 && accessToken.isNotBlank()) {
                  client.onUnauthorized.invoke()
                }
                // For example, a 403 whose message is "denied" becomes "unauthorized/forbidden
                // (fail closed): denied", while a 500 keeps its message unchanged.
                val annotated: String = if (code == 401 || code == 403) {
                    "unauthorized/forbidden (fail closed): $msg"
                  } else {
                    msg
                  }
                // The Retry-After header may be absent, and error and attemptsLeft are null
                // whenever the body did not parse.
                ApiResult.Err(response.code, annotated, RetryAfter.seconds(response.header("Retry-After")),
                    err?.error, err?.attemptsLeft)
              } else {
                // A malformed success body throws here. That exception lands in the catch below
                // and comes back as a network error, not as Ok.
                ApiResult.Ok(j.decodeFromString(CallEnvelopeDto.serializer(), raw))
              }
            }
          } catch (e: Exception) {
            // Catches I/O failures and decode failures alike, so this branch returns an ApiResult
            // instead of throwing.
            asNetworkErr(e)
          }
        }
      }
      13 -> {
        val client: GuardApiClient = p0 as GuardApiClient
        val accessToken: String = client.accessToken
        if (accessToken.isBlank()) {
          ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
          val req: Request.Builder = Request.Builder()
          // Follows the same flow as branch 12, but calls the ICE servers path and decodes
          // IceServersDto on success.
          req.url(client.root + "/v1/calls/ice")
          val request: Request = req.header("Authorization", "Bearer ${client.accessToken}").build()
          try {
            client.client.newCall(request).execute().use { response ->
              val raw: String = response.body?.let { (it.string()) } ?: ""
              val code: Int = response.code
              val j: Json = client.json
              if (code !in 200..299) {
                val err: ErrorBody? = runCatching<ErrorBody> {
                  j.decodeFromString(ErrorBody.serializer(), raw)
                }.getOrNull()
                val msg: String = GuardApiClient.errorMessage(err, raw, code)
                if (code == 401 && accessToken.isNotBlank()) {
                  client.onUnauthorized.invoke()
                }
                val annotated: String = if (code == 401 || code == 403) {
                    "unauthorized/forbidden (fail closed): $msg"
                  } else {
                    msg
                  }
                ApiResult.Err(response.code, annotated, RetryAfter.seconds(response.header("Retry-After")),
                    err?.error, err?.attemptsLeft)
              } else {
                ApiResult.Ok(j.decodeFromString(IceServersDto.serializer(), raw))
              }
            }
          } catch (e: Exception) {
            asNetworkErr(e)
          }
        }
      }
      14 -> {
        val it: String = p0 as String
        // Returns the string unchanged.
        it
      }
      15 -> {
        // Only checks the argument's type: anything other than a CapturedPhoto throws, and
        // otherwise nothing happens.
        p0 as CapturedPhoto
        Unit
      }
      16 -> {
        // Formats as two lowercase hex digits; Formatter treats a negative Byte as unsigned, so 10
        // gives "0a" and -1 gives "ff".
        val it: Byte = p0 as Byte
        "%02x".format(it)
      }
      17 -> {
        val builder: JsonBuilder = p0 as JsonBuilder
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = false
        Unit
      }
      18 -> {
        val it: Byte = p0 as Byte
        "%02x".format(it)
      }
      19 -> {
        val configuration: SemanticsConfiguration = p0 as SemanticsConfiguration
        configuration.liveRegion = LiveRegionMode.Polite
        Unit
      }
      20 -> {
        val configuration: SemanticsConfiguration = p0 as SemanticsConfiguration
        configuration.liveRegion = LiveRegionMode.Polite
        Unit
      }
      21 -> {
        val configuration: SemanticsConfiguration = p0 as SemanticsConfiguration
        configuration.heading()
        Unit
      }
      22 -> {
        val configuration: SemanticsConfiguration = p0 as SemanticsConfiguration
        configuration.heading()
        Unit
      }
      23 -> {
        val loc: Location = p0 as Location
        // Converts the platform fix with the toFixCandidate extension; branch 24 does the same.
        loc.toFixCandidate()
      }
      24 -> {
        val loc: Location = p0 as Location
        loc.toFixCandidate()
      }
      25 -> {
        val `it`: LogbookEntryDto = p0 as LogbookEntryDto
        // Maps a logbook entry to its id.
        `it`.id
      }
      26 -> {
        val it: Byte = p0 as Byte
        "%02x".format(it)
      }
      27 -> {
        val builder: JsonBuilder = p0 as JsonBuilder
        builder.ignoreUnknownKeys = true
        Unit
      }
      28 -> {
        val _connection: SQLiteConnection = p0 as SQLiteConnection
        // An aggregate without GROUP BY yields one row even on an empty table: COUNT gives 0 and
        // MIN gives NULL, so oldestEpochMs becomes null.
        val _sql: String = "SELECT COUNT(*) AS count, MIN(createdAtEpochMs) AS oldestEpochMs FROM checkpoint_outbox"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // If no row comes back, the else branch throws IllegalStateException rather than
          // returning a null summary.
          if (_stmt.step()) {
            val _tmpTotal: Int
            _tmpTotal = _stmt.getLong(0).toInt()
            val _tmpOldestEpochMs: Long?
            if (_stmt.isNull(1)) {
              _tmpOldestEpochMs = null
            } else {
              _tmpOldestEpochMs = _stmt.getLong(1)
            }
            QueueSummary(_tmpTotal,_tmpOldestEpochMs)
          } else {
            error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.ralbedor.guard.n1.outbox.QueueSummary>.")
          }
        } finally {
          // The statement is closed in finally, so it is released on success, on the error above
          // and on any read failure.
          _stmt.close()
        }
      }
      else -> {
        val _connection: SQLiteConnection = p0 as SQLiteConnection
        // Rows come back oldest first by creation time, so callers see queued checkpoints in the
        // order they were recorded.
        val _sql: String = "SELECT * FROM checkpoint_outbox ORDER BY createdAtEpochMs ASC"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // Columns are looked up by name, so SELECT * does not depend on column order; a missing
          // column throws before any row is read.
          val _columnIndexOfClientEventId: Int = getColumnIndexOrThrow(_stmt, "clientEventId")
          val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
          val _columnIndexOfLocalPatrolId: Int = getColumnIndexOrThrow(_stmt, "localPatrolId")
          val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
          val _columnIndexOfQrPayload: Int = getColumnIndexOrThrow(_stmt, "qrPayload")
          val _columnIndexOfNfcUid: Int = getColumnIndexOrThrow(_stmt, "nfcUid")
          val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
          val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
          val _columnIndexOfAnswersJson: Int = getColumnIndexOrThrow(_stmt, "answersJson")
          val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
          val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
          val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
          val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
          val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
          val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
          val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
          val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
          val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
          val _columnIndexOfFixRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "fixRecordedAtEpochMs")
          val _columnIndexOfHeldForShiftId: Int = getColumnIndexOrThrow(_stmt, "heldForShiftId")
          val _result: MutableList<CheckpointOutboxEntity> = mutableListOf<CheckpointOutboxEntity>()
          // Each row becomes one entity, and an empty table yields an empty list.
          while (_stmt.step()) {
            val _item: CheckpointOutboxEntity
            val _tmpClientEventId: String
            // Columns read without an isNull check are treated as non-null; every nullable column
            // is checked with isNull first so NULL maps to Kotlin null rather than 0 or 0.0.
            _tmpClientEventId = _stmt.getText(_columnIndexOfClientEventId)
            val _tmpRunId: String?
            if (_stmt.isNull(_columnIndexOfRunId)) {
              _tmpRunId = null
            } else {
              _tmpRunId = _stmt.getText(_columnIndexOfRunId)
            }
            val _tmpLocalPatrolId: String
            _tmpLocalPatrolId = _stmt.getText(_columnIndexOfLocalPatrolId)
            val _tmpCheckpointId: String
            _tmpCheckpointId = _stmt.getText(_columnIndexOfCheckpointId)
            val _tmpQrPayload: String?
            if (_stmt.isNull(_columnIndexOfQrPayload)) {
              _tmpQrPayload = null
            } else {
              _tmpQrPayload = _stmt.getText(_columnIndexOfQrPayload)
            }
            val _tmpNfcUid: String?
            if (_stmt.isNull(_columnIndexOfNfcUid)) {
              _tmpNfcUid = null
            } else {
              _tmpNfcUid = _stmt.getText(_columnIndexOfNfcUid)
            }
            val _tmpLat: Double?
            if (_stmt.isNull(_columnIndexOfLat)) {
              _tmpLat = null
            } else {
              _tmpLat = _stmt.getDouble(_columnIndexOfLat)
            }
            val _tmpLng: Double?
            if (_stmt.isNull(_columnIndexOfLng)) {
              _tmpLng = null
            } else {
              _tmpLng = _stmt.getDouble(_columnIndexOfLng)
            }
            val _tmpAnswersJson: String?
            if (_stmt.isNull(_columnIndexOfAnswersJson)) {
              _tmpAnswersJson = null
            } else {
              _tmpAnswersJson = _stmt.getText(_columnIndexOfAnswersJson)
            }
            val _tmpCreatedAtEpochMs: Long
            _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
            val _tmpKind: String
            _tmpKind = _stmt.getText(_columnIndexOfKind)
            val _tmpAccountId: String
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
            val _tmpSyncState: String
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
            val _tmpAttempts: Int
            // The stored attempts count is read as a Long and narrowed to Int.
            _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
            val _tmpLastError: String?
            if (_stmt.isNull(_columnIndexOfLastError)) {
              _tmpLastError = null
            } else {
              _tmpLastError = _stmt.getText(_columnIndexOfLastError)
            }
            val _tmpAction: String
            _tmpAction = _stmt.getText(_columnIndexOfAction)
            val _tmpReason: String?
            if (_stmt.isNull(_columnIndexOfReason)) {
              _tmpReason = null
            } else {
              _tmpReason = _stmt.getText(_columnIndexOfReason)
            }
            val _tmpAccuracyM: Double?
            if (_stmt.isNull(_columnIndexOfAccuracyM)) {
              _tmpAccuracyM = null
            } else {
              _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM)
            }
            val _tmpFixRecordedAtEpochMs: Long?
            if (_stmt.isNull(_columnIndexOfFixRecordedAtEpochMs)) {
              _tmpFixRecordedAtEpochMs = null
            } else {
              _tmpFixRecordedAtEpochMs = _stmt.getLong(_columnIndexOfFixRecordedAtEpochMs)
            }
            val _tmpHeldForShiftId: String?
            if (_stmt.isNull(_columnIndexOfHeldForShiftId)) {
              _tmpHeldForShiftId = null
            } else {
              _tmpHeldForShiftId = _stmt.getText(_columnIndexOfHeldForShiftId)
            }
            // The arguments are positional, so their order must match CheckpointOutboxEntity's
            // constructor parameters exactly.
            _item = CheckpointOutboxEntity(_tmpClientEventId,_tmpRunId,_tmpLocalPatrolId,_tmpCheckpointId,_tmpQrPayload,_tmpNfcUid,_tmpLat,_tmpLng,_tmpAnswersJson,_tmpCreatedAtEpochMs,_tmpKind,_tmpAccountId,_tmpSyncState,_tmpAttempts,_tmpLastError,_tmpAction,_tmpReason,_tmpAccuracyM,_tmpFixRecordedAtEpochMs,_tmpHeldForShiftId)
            _result.add(_item)
          }
          // The list is returned after the finally block has closed the statement; the entities
          // hold plain values and do not depend on the statement staying open.
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }
}
