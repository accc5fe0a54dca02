package com.ralbedor.guard.n1.ui

import android.net.Uri
import com.ralbedor.guard.n1.threads.ThreadRef

/** Result callback for a picked file; [kind] 0 sends it as picked media, anything else as a document. */
internal class ThreadPanelLambda17(
    private val actions: ThreadActions,
    private val ref: ThreadRef,
    private val kind: Int,
) : Function1<Uri?, Unit> {
    override fun invoke(uri: Uri?) {
        // A null Uri sends nothing in either branch; every kind other than 0, negatives included,
        // goes to sendDocument.
        when (kind) {
            0 -> uri?.let { actions.sendPicked(ref, it) }
            else -> uri?.let { actions.sendDocument(ref, it) }
        }
    }
}
