/*
 * Implements a no-argument function whose one invoke method picks its result from the arity value
 * fixed at construction, so one class can stand in for many separate lambdas. Most arities build a
 * list serializer for an API or cache type. Others create an EGL base, a random UUID string, a
 * Compose boolean state, an OutboxLogic, or a current epoch time in milliseconds. A few run code
 * only for its effect and return Unit.
 */
package com.ralbedor.guard.n1.calls

import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.PorterEntryDto
import com.ralbedor.guard.n1.api.RetryAfter
import com.ralbedor.guard.n1.api.ShiftBandDto
import com.ralbedor.guard.n1.api.SiteUnitDto
import com.ralbedor.guard.n1.api.ThreadMessageDto
import com.ralbedor.guard.n1.api.ThreadReactionDto
import com.ralbedor.guard.n1.api.VisitorCheckinDto
import com.ralbedor.guard.n1.cache.CachedChecklistItem
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.map.LocalTileLoader
import com.ralbedor.guard.n1.map.NoTiles
import com.ralbedor.guard.n1.notices.StoredNotice
import com.ralbedor.guard.n1.outbox.GuardDatabase_Impl
import com.ralbedor.guard.n1.outbox.OutboxLogic
import com.ralbedor.guard.n1.parcel.StoredRow
import com.ralbedor.guard.n1.porter.CachedAccessPoint
import com.ralbedor.guard.n1.porter.CachedAuthorizedVisit
import com.ralbedor.guard.n1.porter.CachedDayVisit
import com.ralbedor.guard.n1.porter.CachedUnit
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.StoredBookEntry
import com.ralbedor.guard.n1.porter.StoredEntry
import com.ralbedor.guard.n1.time.ServerClock
import com.ralbedor.guard.n1.ui.simple.requireWords
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer
import org.webrtc.EglBase

// Shared Function0 whose arity value selects which body runs.
class CallVideoLambda(
    val arity: Int
) : Function0<Any> {
    /**
     * Building from a database implementation fixes arity at 17, so invoke then returns a new
     * OutboxLogic.
     */
    constructor(impl: GuardDatabase_Impl) : this(17)

    /**
     * Every call builds a new result, with no caching between calls. Any arity not matched below,
     * including negative ones, falls to the StoredEntry list serializer.
     */
    override fun invoke(): Any {
        return when (arity) {
            0 -> EglBase.create()
            1 -> ListSerializer(ThreadReactionDto.serializer())
            2 -> ListSerializer(ThreadMessageDto.serializer())
            3 -> ListSerializer(String.serializer())
            4 -> ListSerializer(SiteUnitDto.serializer())
            5 -> ListSerializer(VisitorCheckinDto.serializer())
            6 -> ListSerializer(PorterEntryDto.serializer())
            7 -> ListSerializer(ShiftBandDto.serializer())
            // Each call gives a different random id. Arities 14, 18 and 27 behave the same.
            8 -> UUID.randomUUID().toString()
            9 -> ListSerializer(CachedChecklistItem.serializer())
            // Returns a new Compose state holding false each time it is called.
            10 -> mutableStateOf(false)
            11 -> {
                // Called only for its effect. The result of the case is Unit.
                requireWords("Acepto", 1..1, "El bot\u00f3n")
                Unit
            }
            12 -> {
                DutyLocationService.runningNow
                Unit
            }
            13 -> {
                // The two property reads discard their values, and the HTTP client from RetryAfter
                // is the result.
                DutyLocationService.runningNow
                GuardApiClient.AYUDA_KEY
                RetryAfter.httpClient()
            }
            14 -> UUID.randomUUID().toString()
            15 -> {
                // Touches the tile loader object and then returns NoTiles.
                LocalTileLoader
                NoTiles
            }
            16 -> ListSerializer(StoredNotice.serializer())
            17 -> OutboxLogic()
            18 -> UUID.randomUUID().toString()
            19 -> ListSerializer(StoredRow.serializer())
            20 -> ListSerializer(CachedDayVisit.serializer())
            21 -> ListSerializer(CachedAccessPoint.serializer())
            22 -> ListSerializer(CachedAuthorizedVisit.serializer())
            23 -> ListSerializer(CachedDayVisit.serializer())
            24 -> ListSerializer(CachedUnit.serializer())
            25 -> serializer<DocType>()
            26 -> {
                // Yields epoch milliseconds, taken from the server clock anchor when one is set
                // and from the device wall clock otherwise.
                val wall = System.currentTimeMillis()
                // The anchor is read against elapsed time since boot. If that call throws a
                // RuntimeException, nanoTime converted to milliseconds is used instead, for
                // example 5_000_000_000 ns becomes 5_000 ms.
                val unanchored = try {
                    SystemClock.elapsedRealtime()
                } catch (e: RuntimeException) {
                    System.nanoTime() / 1_000_000L
                }
                val anchor = ServerClock.anchor
                // With no anchor recorded yet, the device wall clock is returned as it is.
                if (anchor == null) wall
                else {
                    // Converts the monotonic reading into a server epoch time by way of the
                    // anchor.
                    val serverEpoch = anchor.serverEpochAt(unanchored)
                    minOf(wall - (wall - serverEpoch), serverEpoch)
                }
            }
            27 -> UUID.randomUUID().toString()
            28 -> ListSerializer(StoredBookEntry.serializer())
            else -> ListSerializer(StoredEntry.serializer())
        }
    }
}
