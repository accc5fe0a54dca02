package com.ralbedor.guard.n1.notices

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.CurrentNoticesResponse
import com.ralbedor.guard.n1.api.ErrorBody
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.asNetworkErr
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

/**
 * The building notices of the guard's site: [refresh] asks the server for the site's current
 * notices and caches them in [store] under the site; when the server can't be asked, the site's
 * cached notices show, marked offline. One refresh runs at a time.
 */
class BuildingNotices(
    private val feed: () -> GuardApiClient,
    private val store: NoticeStore,
    private val siteId: () -> String?,
    private val nowEpochMs: () -> Long,
) {
    private val noticesState = MutableStateFlow(NoticesUiState())
    val state: StateFlow<NoticesUiState> = noticesState.asStateFlow()
    private val lock = Mutex()

    /** Without a site nothing is asked. */
    suspend fun refresh() {
        lock.withLock {
            val site = siteId()?.takeIf { it.isNotBlank() } ?: return
            noticesState.value = when (val result = current(feed(), site)) {
                is ApiResult.Ok -> NoticesUiState(
                    notices = result.value.notices.map { BuildingNotice(it.id, it.title, it.body, it.endsAt, it.publishedAt) },
                    fetchedAt = Instant.ofEpochMilli(nowEpochMs()).toString(),
                    offline = false,
                ).also { store.save(site, it) }
                is ApiResult.Err -> (store.notices(site) ?: NoticesUiState()).copy(offline = true)
            }
        }
    }

    /** Drops the notices shown, when the guard signs out or the profile changes. */
    fun forget() {
        noticesState.value = NoticesUiState()
    }

    /** GET `/v1/sites/{siteId}/notices/current`; without a bearer nothing is sent. */
    private fun current(client: GuardApiClient, site: String): ApiResult<CurrentNoticesResponse> {
        if (client.accessToken.isBlank()) return ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
        val path = "/v1/sites/${URLEncoder.encode(site, Charsets.UTF_8.name())}/notices/current"
        val request = Request.Builder().url(client.root + path).also(client::applyAuth).get().build()
        return try {
            client.client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    ApiResult.Ok(client.json.decodeFromString(CurrentNoticesResponse.serializer(), text))
                } else {
                    if (response.code == 401) client.onUnauthorized()
                    val body = runCatching { client.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                    ApiResult.Err(response.code, GuardApiClient.errorMessage(body, text, response.code))
                }
            }
        } catch (e: Exception) {
            e.asNetworkErr()
        }
    }
}
