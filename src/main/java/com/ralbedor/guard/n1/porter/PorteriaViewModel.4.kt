package com.ralbedor.guard.n1.porter

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.asNetworkErr
import com.ralbedor.guard.n1.notices.NoticeStore
import io.sentry.CombinedScopeView
import io.sentry.DiagnosticLogger
import io.sentry.JsonObjectSerializer
import io.sentry.JsonObjectWriter
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

/**
 * The Portería working day.
 *
 * Holds the porter's picture of their site: the local events, the cached
 * notices, the **blocked list**, the gate snapshot and the household roster.
 * A site rotation drops the trusted server-open visits.
 */
class PorteriaViewModel(
    private val store: CombinedScopeView,
    private val blocked: DiagnosticLogger,
    private val api: JsonObjectSerializer,
    private val accountId: () -> String,
    private val siteId: () -> String?,
    private val dutySiteId: () -> String?,
    private val gate: JsonObjectWriter,
    private val household: CombinedScopeView,
    private val units: NoticeStore,
) {

    var blockedList: BlockedListSnapshot? = null

    /** Latest household-roster snapshot for the duty site. */
    var householdSnapshot: HouseholdSnapshot? = null
        private set

    var openOffline = false
    var openVisitsTrusted = false
    var serverOpenAt: String? = null
    var trustedSiteId: String? = null
    var serverOpen: List<*> = emptyList<Any>()
    var confirmedBeforeRead: Set<*> = emptySet<Any>()
    var localEvents: List<*> = emptyList<Any>()
    var gateSnapshot = GateSnapshot()

    val blockedLock = Mutex()

    /**
     * Photo bytes for a household member: the cached file first, else the
     * server's copy, which is cached when not empty.
     */
    suspend fun householdPhoto(pid: String, hid: String): ByteArray? {
        // The cached file is read before the duty site is checked, so a cached photo is returned
        // even when there is no duty site.
        val photoFile = File(household.scope as File, CombinedScopeView.photoName(pid, hid))
        (if (photoFile.isFile) photoFile.readBytes() else null)?.let { return it }
        val site = dutySiteId() ?: return null
        val client = (api.jsonReflectionObjectSerializer as () -> GuardApiClient)()
        // A blank token yields a 401 without any network call, so it also reaches the roster wipe
        // below.
        val fetched: ApiResult<ByteArray> = if (client.accessToken.isBlank()) {
            ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        } else {
            val request = Request.Builder()
                .url("${client.root}/v1/sites/$site/household-roster/people/$pid/photo")
                .header("Authorization", "Bearer ${client.accessToken}")
                .build()
            try {
                client.client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        ApiResult.Ok(response.body?.bytes() ?: ByteArray(0))
                    } else {
                        // Only 401 calls onUnauthorized, but both 401 and 403 wipe the roster
                        // cache below.
                        if (response.code == 401) client.onUnauthorized()
                        val code = response.code
                        ApiResult.Err(code, "photo $code")
                    }
                }
            } catch (e: Exception) {
                asNetworkErr(e)
            }
        }
        // The site check and the cache write or wipe happen together under blockedLock, so a photo
        // fetched for one duty site is never written or acted on after the site changes.
        return blockedLock.withLock {
            // The duty site moved while the photo was loading: drop the answer.
            if (dutySiteId() != site) return null
            when (fetched) {
                is ApiResult.Ok -> {
                    // An empty or missing body counts as no photo: nothing is cached and null is
                    // returned.
                    val bytes = fetched.value.takeIf { it.isNotEmpty() }
                    if (bytes != null) {
                        val scope = household.scope as File
                        scope.mkdirs()
                        File(scope, CombinedScopeView.photoName(pid, hid)).writeBytes(bytes)
                    }
                    bytes
                }
                is ApiResult.Err -> {
                    // Lost access to the roster: forget everything cached for it.
                    if (fetched.status == 401 || fetched.status == 403) {
                        household.clear()
                        householdSnapshot = null
                        publish(null)
                    }
                    null
                }
            }
        }
    }

    /**
     * Load everything cached for this membership — paint before network.
     */
    suspend fun hydrate() {
        val aid = accountId()
        val sid = siteId().orEmpty()
        // With no site, sid is "" and never equals a null trustedSiteId, so the reset runs on
        // every hydrate.
        if (sid != trustedSiteId) {
            // A site rotation invalidates the trusted server-open state.
            openVisitsTrusted = false
            confirmedBeforeRead = emptySet<Any>()
            serverOpen = emptyList<Any>()
            serverOpenAt = null
            openOffline = false
            // Left null until something trusts a site again, so liveOpen returns null until then.
            trustedSiteId = null
        }
        localEvents = if (aid.isBlank() || sid.isBlank()) emptyList<Any>() else store.listFor(aid, sid)
        val notices = if (sid.isBlank()) emptyList() else units.cached(sid)
        // The blocked list and household roster are keyed by the duty site, not siteId.
        blockedList = dutySiteId()?.let { blocked.cached(it) }
        gateSnapshot = if (sid.isBlank()) GateSnapshot() else gate.cached(sid)
        householdSnapshot = dutySiteId()?.let { household.cached(it) }
        publish(notices)
    }

    /** Refresh the blocked list every 30 seconds, forever. */
    private suspend fun keepBlockedFresh() {
        while (true) {
            // The wait comes first, so the first refresh happens 30 seconds after the loop starts.
            delay(30_000)
            refreshBlocked()
        }
    }

    /** The server's open visits, only while they are trusted for the current site. */
    fun liveOpen(): List<*>? {
        val serverOpen = this.serverOpen
        // trustedSiteId is never "", so with no current site this always returns null.
        if (openVisitsTrusted && trustedSiteId == siteId().orEmpty()) return serverOpen
        return null
    }
}
