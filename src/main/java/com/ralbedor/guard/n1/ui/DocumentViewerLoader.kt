package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.threads.ThreadDocuments
import com.ralbedor.guard.n1.threads.ThreadRef

// Carga las páginas del documento y marca el fallo cuando no llegan.
internal class DocumentViewerLoader(
    private val actions: ThreadActions,
    private val ref: ThreadRef,
    private val mediaId: String,
    private val pages: MutableState<ThreadDocuments.Pages?>,
    private val failed: MutableState<Boolean>,
) {
    /**
     * The pages are always overwritten, so a null result also clears earlier pages. `failed` is
     * true only when nothing loaded.
     */
    suspend fun load() {
        val loaded = actions.loadDocument(ref, mediaId)
        pages.value = loaded
        failed.value = loaded == null
    }
}
