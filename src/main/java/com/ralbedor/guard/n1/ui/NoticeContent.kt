/*
 * Supplies two column bodies for notice pages: a line of text marked as a heading, and the face
 * consent page with its accept button. Both follow the compact flag given at construction. Both
 * are ColumnScope extensions, so they must be called inside a Column, and facePage relies on that
 * scope for weight.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.face.FaceConsentContent
import com.ralbedor.guard.n1.ui.simple.copyRule

/**
 * Notice page bodies: the text of an inset item, and the face consent page
 * with its accept button.
 */
class NoticeContent(
    private val compact: Boolean,
    private val text: String,
    private val onAccept: () -> Unit,
) {
    /**
     * In compact mode the text is cut to one line with an ellipsis; otherwise it wraps with no
     * limit. The heading semantics let accessibility services navigate to it.
     */
    @Composable
    fun ColumnScope.insetItem() {
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = if (compact) 1 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.semantics { heading() },
        )
    }

    @Composable
    fun ColumnScope.facePage() {
        // The consent copy takes the remaining height above the button.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            FaceConsentContent(roomy = !compact)
        }
        copyRule {}
        // The button is always enabled and calls onAccept directly, below the copyRule separator.
        PrimaryButton(
            "Acepto",
            true,
            onAccept,
            Modifier.padding(top = GuardSpace.lg),
            icon = R.drawable.ic_check,
        )
    }
}
