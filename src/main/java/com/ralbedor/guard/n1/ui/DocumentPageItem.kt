/*
 * Renders one document page bitmap as a full-width image, as the content of a lazy-list item
 * chosen by page position.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.ralbedor.guard.n1.threads.ThreadDocuments

private class DocumentPageItem(
    private val shown: ThreadDocuments.Pages,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        androidx.compose.foundation.Image(
            bitmap = shown.pages[index].asImageBitmap(),
            contentDescription = "Página ${index + 1}",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
    }
}
