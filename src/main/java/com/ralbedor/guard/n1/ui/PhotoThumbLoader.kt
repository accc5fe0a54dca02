/*
 * Coroutine effect that loads one thread photo by media id and publishes the outcome through an
 * image holder and a failure flag.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ThreadRef

private class PhotoThumbLoader(
    private val actions: ThreadActions,
    private val ref: ThreadRef,
    private val mediaId: String,
    private val image: androidx.compose.runtime.MutableState<androidx.compose.ui.graphics.ImageBitmap?>,
    private val failed: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val loaded = actions.loadPhoto(ref, mediaId)
        image.value = loaded
        // A null result sets failed and clears any earlier image, while a bitmap sets image and
        // resets failed.
        failed.value = loaded == null
    }
}
