package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.HouseholdRosterReply
import com.ralbedor.guard.n1.api.HouseholdRosterResponse
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.notices.NoticeStore
import io.sentry.CombinedScopeView
import io.sentry.JsonObjectSerializer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PorteriaViewModel(
    val units: NoticeStore,
    val api: JsonObjectSerializer,
    val dutySiteId: () -> String?,
    val nowIso: () -> String,
    val household: CombinedScopeView,
    val book: KnownVisitorBook,
) {
    var householdSnapshot: HouseholdSnapshot? = null

    val _state = kotlinx.coroutines.flow.MutableStateFlow(PorteriaUiState())

    val blockedLock = Mutex()

    /**
     * A lightweight roster revalidation for the household card. A `200` replaces the cached
     * snapshot, a `304` keeps the cached one with a new refresh stamp, a `401`/`403` evicts it,
     * and any other error keeps the cached snapshot and shows it as possibly outdated.
     */
    suspend fun refreshHousehold() {
        // With no duty site there is nothing to fetch, and nothing is published.
        val site = dutySiteId() ?: return
        // The snapshot is read once, before the network call. The error and 304 branches reuse
        // this value rather than rereading the cache.
        val prior: HouseholdSnapshot? = household.cached(site)
        val priorEtag: String? = prior?.etag

        val read = (api.jsonReflectionObjectSerializer as () -> GuardApiClient).invoke()
        // A blank token becomes a synthetic 401 with no request sent. It then takes the eviction
        // branch below, like a real 401.
        val result: ApiResult<HouseholdRosterReply> = if (read.accessToken.isBlank()) {
            ApiResult.Err(status = 401, message = "unauthorized: missing access token (fail closed)")
        } else {
            val reqB = okhttp3.Request.Builder()
            reqB.url("${read.root}/v1/sites/$site/household-roster")
            read.applyAuth(reqB)
            // The header is sent only when a cached snapshot has an etag. Without one, the server
            // has nothing to answer 304 against.
            priorEtag?.let { reqB.header("If-None-Match", it) }
            val request = reqB.get().build()
            try {
                val resp = read.client.newCall(request).execute()
                resp.use { r ->
                    val body = r.body?.string().orEmpty()
                    when {
                        // A 304 is not in the 2xx range, so it must be tested before isSuccessful.
                        // A null roster marks it as not-modified, and the prior etag is carried
                        // forward.
                        r.code == 304 -> ApiResult.Ok(HouseholdRosterReply(roster = null, etag = priorEtag))
                        !r.isSuccessful -> {
                            // Only 401 triggers the unauthorized callback; a 403 is reported as an
                            // error only.
                            if (r.code == 401) read.onUnauthorized.invoke()
                            // An unparseable error body yields null, and the message falls back to
                            // the raw body and status code.
                            val err = runCatching {
                                read.json.decodeFromString(ErrorBody.serializer(), body)
                            }.getOrNull()
                            ApiResult.Err(status = r.code, message = GuardApiClient.errorMessage(err, body, r.code))
                        }
                        else -> {
                            val env = read.json.decodeFromString(HouseholdRosterResponse.serializer(), body)
                            // The ETag header may be absent. In that case the saved snapshot has
                            // no etag, and the next refresh sends no If-None-Match.
                            ApiResult.Ok(HouseholdRosterReply(roster = env, etag = r.header("ETag")))
                        }
                    }
                }
            } catch (e: Exception) {
                // Transport failures and a success body that fails to decode both end up here as
                // an error result.
                e.asNetworkErr()
            }
        }

        // A roster-less reply (304) means the cached snapshot is still current.
        val fetched: ApiResult<HouseholdFetch> = when (result) {
            is ApiResult.Ok -> {
                val env: HouseholdRosterResponse? = result.value.roster
                ApiResult.Ok(
                    if (env == null) HouseholdFetch.NotModified else HouseholdFetch.Fresh(
                        units = env.units.map { u ->
                            HouseholdUnit(
                                unitId = u.unitId,
                                unitLabel = u.unitLabel,
                                people = u.people.mapNotNull { p ->
                                    // People with an unknown document type are skipped.
                                    val dt = DocType.fromWire(p.docType) ?: return@mapNotNull null
                                    HouseholdPerson(
                                        personId = p.id,
                                        fullName = p.fullName,
                                        docType = dt,
                                        docNumber = p.docNumber,
                                        relation = p.relation,
                                        photoEtag = p.photoEtag,
                                        phoneE164 = p.phone,
                                    )
                                },
                                vehicles = u.vehicles.map { v ->
                                    HouseholdVehicle(
                                        vehicleId = v.id,
                                        plate = v.plate,
                                        make = v.make,
                                        model = v.model,
                                        color = v.color,
                                    )
                                },
                                parkings = u.parkings.map { pk ->
                                    HouseholdParking(parkingId = pk.id, code = pk.code)
                                },
                            )
                        },
                        etag = result.value.etag,
                        canEdit = env.canEdit,
                    )
                )
            }
            is ApiResult.Err -> result
        }

        // Re-check the site under the lock after the await: a fetch for a site that is no longer
        // on duty must not overwrite the current state.
        blockedLock.withLock {
            // Returning here also releases the lock and skips publish, so a fetch for a site that
            // went off duty leaves both the state and the cache untouched.
            if (dutySiteId() != site) return
            when (fetched) {
                is ApiResult.Ok -> {
                    val next: HouseholdSnapshot? = when (val value = fetched.value) {
                        is HouseholdFetch.Fresh -> HouseholdSnapshot(
                            units = value.units,
                            etag = value.etag,
                            refreshedAtIso = nowIso(),
                            canEdit = value.canEdit,
                        )
                        // NotModified with no cached snapshot yields null. Nothing is saved, and
                        // the in-memory snapshot is cleared.
                        HouseholdFetch.NotModified -> prior?.let {
                            HouseholdSnapshot(
                                units = it.units,
                                etag = it.etag,
                                refreshedAtIso = nowIso(),
                                canEdit = it.canEdit,
                            )
                        }
                    }
                    if (next != null) household.save(site, next)
                    householdSnapshot = next
                    _state.update { it.copy(householdNotice = null) }
                }
                is ApiResult.Err -> if (fetched.status != 401 && fetched.status != 403) {
                    // Offline-tolerant: keep the cached roster and flag it as possibly outdated.
                    householdSnapshot = prior
                    _state.update {
                        it.copy(
                            householdNotice = if (prior != null)
                                "Se muestra la \u00faltima lista guardada. Puede no estar al d\u00eda."
                            else null
                        )
                    }
                } else {
                    // Unauthorized or forbidden: evict the stored roster for this site.
                    household.clear()
                    householdSnapshot = null
                    _state.update { it.copy(householdNotice = null) }
                }
            }
        }
        // Publishing happens after the lock is released and runs for every outcome, including
        // errors.
        publish(null)
    }

    suspend fun refreshKnownVisitors() {
        book.refresh()
        publish(null)
    }
}
