/*
 * Fetches a Logbook photo's bytes with an authenticated GET, decodes them downsampled and keeps
 * the bitmap in memory. load checks the cache first and returns null on any token, HTTP, size,
 * network or decode failure.
 */
package com.ralbedor.guard.n1.logbook

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.asNetworkErr
import kotlin.math.max
import kotlin.text.Charsets
import okhttp3.Request
import java.net.URLEncoder

/**
 * Loads Logbook photos (full size or thumbnail) through an authenticated GET,
 * downsampled for display and kept in a small in-memory cache.
 */
object LogbookPhotos {
    private class PhotoCache(size: Int) : LruCache<String, Bitmap>(size)

    /**
     * LruCache counts entries by default, so this cache holds up to 24 bitmaps.
     */
    val cache: LruCache<String, Bitmap> = PhotoCache(24)

    fun load(
        client: GuardApiClient,
        mediaId: String,
        thumb: Boolean,
    ): Bitmap? {
        /**
         * The prefix keeps the thumbnail and full-size variants of one media id in separate cache
         * entries.
         */
        val key = (if (thumb) "t:" else "f:") + mediaId
        cache.get(key)?.let { return it }
        val result: ApiResult<ByteArray> =
            if (client.accessToken.isBlank()) {
                // When the token is blank, no request is sent.
                ApiResult.Err(401, "unauthorized: missing access token (fail closed)")
            } else {
                val request =
                    Request.Builder()
                        .url("${client.root}/v1/media/${URLEncoder.encode(mediaId, Charsets.UTF_8.name())}${if (thumb) "/thumb" else ""}")
                        .also(client::applyAuth)
                        .get()
                        .build()
                try {
                    client.client.newCall(request).execute().use { response ->
                        if (response.code == 401) client.onUnauthorized()
                        val body = response.body
                        if (!response.isSuccessful || body == null) {
                            ApiResult.Err(response.code, "photo not readable")
                        } else if (body.contentLength() > 8 * 1024 * 1024 || body.source().request(8L * 1024 * 1024 + 1)) {
                            ApiResult.Err(-1, "photo too large")
                        } else {
                            ApiResult.Ok(body.bytes())
                        }
                    }
                } catch (e: Exception) {
                    e.asNetworkErr()
                }
            }
        /**
         * Every Err collapses to null, so callers cannot see why the load failed.
         */
        val bytes = (result as? ApiResult.Ok)?.value ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        /**
         * A bounds-only decode leaves the dimensions non-positive when the bytes are not a
         * decodable image.
         */
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Halve the sample size until the longer side stays under 1600 px.
        var sample = 1
        /**
         * For a 4000x3000 image, 4000/2 = 2000 is at least 1600, so sample becomes 2. Then 4000/4
         * = 1000 stops the loop, and the image decodes at 2000x1500.
         */
        while (bounds.outWidth > 0 && max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        /**
         * Only successful decodes are cached, so a failed load is retried on the next call.
         */
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.also { cache.put(key, it) }
    }
}
