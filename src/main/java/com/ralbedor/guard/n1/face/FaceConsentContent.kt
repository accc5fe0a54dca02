/*
 * Renders the consent screen for first-time enroll in one of two layouts, inside a column that
 * scrolls and is at least as tall as the space it is given. Content that fits is centered
 * vertically, and taller content scrolls. The roomy layout stacks a large mark, a centered heading
 * and the consent text in a card, taken from ConsentContent. The compact layout puts a smaller
 * mark beside the heading and shows the same paragraph without a card. Both headings are marked as
 * semantic headings.
 */
package com.ralbedor.guard.n1.face

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.ralbedor.guard.n1.ui.GuardCard
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace

/**
 * The consent copy for first-time enroll: what the face print is used for and the
 * right to have it deleted. [roomy] picks the large, centered layout with the text
 * in a card.
 */
@Composable
internal fun BoxWithConstraintsScope.FaceConsentContent(roomy: Boolean) {
    // heightIn follows verticalScroll, so the minimum height set by maxHeight applies inside the
    // scrolling area, which lets CenterVertically take effect.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(top = GuardSpace.lg),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (roomy) {
            // The mark size is the touch size plus xl spacing.
            FaceMark(GuardSize.touch + GuardSpace.xl)
            Text(
                "Tu rostro",
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            // Only the roomy layout puts the text in a card.
            GuardCard {
                ConsentContent()
            }
        } else {
            // The heading here has no TextAlign and sits start-aligned in the row, beside a mark
            // sized by iconLarge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FaceMark(GuardSize.iconLarge)
                Text(
                    "Tu rostro",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.semantics { heading() },
                )
            }
            // This is the same wording as ConsentContent, so any change to the consent text must
            // be made in both places.
            Text(
                "Para empezar tu turno, el teléfono revisa que eres tú. Guardamos una huella de " +
                    "tu rostro para comparar en cada entrada; la foto no se guarda en el servidor. " +
                    "Puedes pedirle a tu supervisor que la borre cuando quieras.",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/** What the guard is agreeing to, in plain words. */
@Composable
private fun ConsentContent() {
    // fillMaxWidth makes the text span the card instead of shrinking and being centered by the
    // column.
    Text(
        "Para empezar tu turno, el teléfono revisa que eres tú. Guardamos una huella de " +
            "tu rostro para comparar en cada entrada; la foto no se guarda en el servidor. " +
            "Puedes pedirle a tu supervisor que la borre cuando quieras.",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodyLarge,
    )
}
