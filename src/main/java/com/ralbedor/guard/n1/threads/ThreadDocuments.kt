package com.ralbedor.guard.n1.threads

import android.graphics.Bitmap

/** A thread's PDF documents as the document viewer shows them. */
object ThreadDocuments {
    /** The rendered [pages] of a document, and its full page count [total]. */
    data class Pages(val total: Int, val pages: List<Bitmap>)
}
