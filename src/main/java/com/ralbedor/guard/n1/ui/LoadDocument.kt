/*
 * Downloads a thread's PDF by media id into the app cache once and reuses it on later calls. It
 * then opens the file read-only with PdfRenderer and renders up to 30 pages to 1080-pixel-wide
 * bitmaps. A failed download or any error while rendering yields null.
 */
package com.ralbedor.guard.n1.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.threads.ThreadDocuments
import com.ralbedor.guard.n1.threads.ThreadRef
import java.io.File

/** Fetches a PDF thread document into the app cache and renders up to 30 of its pages to bitmaps. */
suspend fun ThreadsViewModel.loadDocument(
    ref: ThreadRef,
    mediaId: String,
): ThreadDocuments.Pages? {
    val app = getApplication<Application>()
    val dir = app.cacheDir
    // Only letters, digits and hyphens are kept, so "a/b.c-1" becomes "abc-1".
    val safe = mediaId.filter { it.isLetterOrDigit() || it == '-' }
    val file = File(dir, "document-$safe.pdf")
    // An empty leftover file counts as missing and is downloaded again.
    if (!file.isFile || file.length() <= 0) {
        val r = api.threadMediaBytes(ref.path, mediaId)
        val bytes = (r as? ApiResult.Ok)?.value ?: return null
        file.writeBytes(bytes)
    }

    return runCatching {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            .use { fd ->
                PdfRenderer(fd).use { renderer ->
                    val count = renderer.pageCount
                    val maxRender = 30 // most pages rendered
                    val bitmaps = (0 until minOf(count, maxRender)).map { i ->
                        renderer.openPage(i).use { page ->
                            val targetW = 1080
                            // The page's aspect ratio is kept, with a zero width treated as 1: a
                            // 612x792 page gives 792*1080/612 = 1397, which is then clamped to
                            // 1..4320.
                            val targetH =
                                (page.height * targetW.toFloat() / (if (page.width < 1) 1 else page.width)).toInt()
                                    .coerceIn(1, 4320)
                            val bmp = Bitmap.createBitmap(
                                targetW,
                                targetH,
                                Bitmap.Config.ARGB_8888,
                            )
                            // New bitmaps start transparent, so this gives the page a white
                            // background.
                            bmp.eraseColor(Color.WHITE)
                            page.render(
                                bmp, null, null,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                            )
                            bmp
                        }
                    }
                    // total is the full page count and can be larger than the number of bitmaps.
                    ThreadDocuments.Pages(total = count, pages = bitmaps)
                }
            }
    }.getOrNull()
}
