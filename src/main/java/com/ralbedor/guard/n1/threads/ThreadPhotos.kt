/*
 * Fetches thread media bytes through GuardApiClient, decodes a downsampled Bitmap and keeps it per
 * mediaId, so repeat calls skip the network.
 */
package com.ralbedor.guard.n1.threads

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.GuardApiClient
import java.io.UnsupportedEncodingException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * In-memory cache for thread photos.
 */
object ThreadPhotos {
    /**
     * Keyed by mediaId alone, so the same id under two threads shares one entry.
     */
    @JvmField
    val cache = ConcurrentHashMap<String, Bitmap>()

    @Throws(UnsupportedEncodingException::class)
    fun load(client: GuardApiClient, ref: ThreadRef, mediaId: String): Bitmap? {
        cache[mediaId]?.let { return it }
        // Any non-Ok result returns null without caching, so the next call retries the fetch.
        val bytes: ByteArray =
            (client.threadMediaBytes(ref.path, mediaId) as? ApiResult.Ok)?.value
                ?: return null
        // This bounds-only pass reads the dimensions without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        // Downsample by powers of two while the longer side stays at least 1600 px
        var sample = 1
        // For a 5000×3000 image, 5000/2 = 2500 ≥ 1600 gives sample 2, then 5000/4 = 1250 < 1600
        // stops, decoding about 2500×1500.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= 1600) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        cache[mediaId] = bmp
        return bmp
    }
}
