/*
 * Runs one of many small one-argument functions picked by a numeric id: hex formatting of bytes,
 * id and field extraction from event, vehicle and parking items, JSON builder settings,
 * licence-plate reads from regex matches, rejected-visit rows, push token lookup, accessibility
 * semantics, a camera preview view, and storing an App Check token. The id is fixed at
 * construction, so one instance always runs the same branch. Each branch casts its argument to the
 * type it expects, so a mismatched id and argument throws ClassCastException.
 */
package com.ralbedor.guard.n1.scan

import android.content.Context
import android.view.ViewGroup

import androidx.camera.view.PreviewView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion

import com.google.firebase.appcheck.internal.DefaultAppCheckToken
import com.google.firebase.messaging.FirebaseMessaging
import com.ralbedor.guard.n1.outbox.ParcelEventItem
import com.ralbedor.guard.n1.outbox.PorterEventItem
import com.ralbedor.guard.n1.porter.ChileanPlate
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.HouseholdParking
import com.ralbedor.guard.n1.porter.HouseholdVehicle
import com.ralbedor.guard.n1.porter.PlateRead
import com.ralbedor.guard.n1.porter.PorterRejectedRow
import com.ralbedor.guard.n1.porter.PorterServerVisit
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.security.AppCheckTokens

import java.util.Locale

import kotlinx.serialization.json.JsonBuilder

import okhttp3.internal.http1.HeadersReader

/** Shared one-argument lambdas; [classId] selects which one runs. */
class NfcHelperExternalSyntheticLambda1(@JvmField val classId: Int) : (Any?) -> Any? {

    /**
     * Branches that only configure or register something return Unit. Any id outside 0 to 28 falls
     * into the App Check branch.
     */
    override fun invoke(arg: Any?): Any? {
        return when (classId) {
            // Upper-case, two digits; a Byte is formatted as unsigned, so 10 gives "0A" and -1
            // gives "FF".
            0 -> String.format("%02X", arg as Byte)
            1 -> {
                val serverParcelId = (arg as ParcelEventItem).serverParcelId
                // A null or blank id such as "  " yields null; any other id is returned unchanged.
                if (serverParcelId == null || serverParcelId.isBlank()) {
                    return null
                }
                serverParcelId
            }
            // Masking to 0..255 keeps negative bytes at two digits, e.g. -1 gives "ff";
            // lower-case, unlike branch 0. Branches 2 to 6 are identical.
            2 -> String.format("%02x", (arg as Byte).toInt() and 0xff)
            3 -> String.format("%02x", (arg as Byte).toInt() and 0xff)
            4 -> String.format("%02x", (arg as Byte).toInt() and 0xff)
            5 -> String.format("%02x", (arg as Byte).toInt() and 0xff)
            6 -> String.format("%02x", (arg as Byte).toInt() and 0xff)
            7 -> {
                (arg as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            8 -> {
                val match = arg as MatchResult
                // Needs a regex with at least one capturing group, otherwise groupValues[1]
                // throws.
                val input = match.groupValues[1]
                // Keep only upper-case letters and digits before trying each plate format.
                val sb = StringBuilder()
                for (ch in input) {
                    // Only ASCII A-Z and 0-9 survive, so "ab-12 CD" becomes "12CD"; lower-case
                    // letters are dropped, not upper-cased.
                    if (('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9')) {
                        sb.append(ch)
                    }
                }
                val cleaned = sb.toString()
                val reads = ArrayList<Pair<PlateRead, Int>>()
                // Every format that fits adds its own read paired with the whole match's start
                // index, so one match can give several reads or an empty list.
                for (format in ChileanPlate.Format.entries) {
                    val read = ChileanPlate.fit(cleaned, format)
                    val pair = if (read == null) null else read to match.range.first
                    if (pair != null) {
                        reads.add(pair)
                    }
                }
                reads
            }
            // Reads the repairs of a (read, position) pair built by branch 8.
            9 -> ((arg as Pair<*, *>).first as PlateRead).repairs
            // Reads the start index of that pair, as a value that can be compared.
            10 -> (arg as Pair<*, *>).second as Comparable<*>
            11 -> {
                (arg as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            12 -> (arg as MatchResult).value
            13 -> (arg as HouseholdVehicle).plate
            14 -> {
                (arg as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            15 -> (arg as HouseholdParking).code
            16 -> {
                // Lower-case the word, then upper-case its first letter.
                val word = arg as String
                var result = word.lowercase(Locale.ROOT)
                // Skips empty strings; "sANTIAGO" becomes "Santiago".
                if (result.length > 0) {
                    val upperCase = result[0].toString().uppercase(Locale.ROOT)
                    result = upperCase + result.substring(1)
                }
                result
            }
            // range.last is inclusive, the index of the match's final character.
            17 -> (arg as MatchResult).range.last
            18 -> {
                (arg as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            19 -> (arg as PorterServerVisit).id
            20 -> {
                val item = arg as PorterEventItem
                // True only for a check-in that is also rejected.
                item.isCheckIn() && item.isRejected()
            }
            21 -> {
                val item = arg as PorterEventItem
                var docType = item.docType
                // A doc type the lookup knows is shown by its label; an unknown raw value is kept
                // as it is.
                val type = DocType.fromWire(docType)
                if (type != null) {
                    docType = type.label
                }
                val docNumber = item.docNumber
                // A blank number leaves just the type, with no trailing space.
                val document = if (!docNumber.isBlank()) docType + " " + docNumber else docType
                // A missing reason becomes an empty string in the row.
                val reason = item.rejectReason ?: ""
                val stage = PorterSyncStage.fromStorage(item.syncState)
                PorterRejectedRow(item.visitLocalId, item.name, document, reason, item.plate, item.capturedAt, stage)
            }
            22 -> (arg as PorterEventItem).serverVisitId
            23 -> {
                (arg as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            24 -> {
                (arg as JsonBuilder).encodeDefaults = true
                Unit
            }
            25 -> {
                (arg as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
            26 -> {
                @Suppress("UNCHECKED_CAST")
                val onToken = arg as (String) -> Unit
                // The token arrives asynchronously; onToken runs only on success, and this branch
                // returns before it does.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> onToken(token) }
                Unit
            }
            27 -> {
                val semantics = arg as SemanticsPropertyReceiver
                semantics.heading()
                // Marks the node as a heading whose changes are announced at once by accessibility
                // services.
                semantics.liveRegion = LiveRegionMode.Assertive
                Unit
            }
            28 -> {
                val view = PreviewView(arg as Context)
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // COMPATIBLE makes CameraX render through a TextureView; FILL_CENTER fills the
                // view and crops overflow.
                view.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                view.scaleType = PreviewView.ScaleType.FILL_CENTER
                view
            }
            else -> {
                // Keep the latest App Check token together with its expiry time.
                val token = arg as DefaultAppCheckToken
                // Overwrites any token held before, keeping the expiry next to the token.
                AppCheckTokens.held = HeadersReader(token.expireTimeMillis, token.token)
                Unit
            }
        }
    }
}
