/*
 * Draws the guard's credential card in Compose from a GuardCredentialCard: a bordered surface
 * stacks the type and number beside an icon, then the issuer, the expiry and up to two optional
 * lines. The clock-in gate is asked for once per composition, and only its Blocked case adds a red
 * message. The stale flag adds a warning-coloured line with the fetch time.
 */
package com.ralbedor.guard.n1.session

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus

/**
 * The guard's credential as read from the cache: type and number, issuer, expiry, and the
 * clock-in gate's message when it blocks; an out-of-date read says when it was fetched.
 */
@Composable
fun GuardCredentialCard(card: GuardCredentialCard, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val credential = card.credential
    // clockInGate() is read once into a local val, so the Blocked check below can smart-cast it
    // and read its message.
    val gate = card.clockInGate()
    // The "credencial" test tag lets UI tests find the card.
    Surface(
        modifier = modifier.fillMaxWidth().testTag("credencial"),
        shape = MaterialTheme.shapes.medium,
        color = scheme.surfaceContainerLow,
        border = BorderStroke(GuardSize.hairline, scheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.xs),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null contentDescription, accessibility services skip the icon, and the
                // text beside it says what the card is.
                Icon(
                    painter = painterResource(R.drawable.ic_id_card),
                    contentDescription = null,
                    modifier = Modifier.size(GuardSize.icon),
                    tint = scheme.onSurfaceVariant,
                )
                Text("${credential.type} ${credential.number}", style = MaterialTheme.typography.titleMedium)
            }
            Text(credential.issuer, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Text("Vence: ${credential.expiresOn}", style = MaterialTheme.typography.bodyMedium)
            // Any gate other than Blocked adds nothing, and the Blocked message takes the theme's
            // error colour.
            if (gate is CredentialClockInGate.Blocked) {
                Text(gate.message, color = scheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            if (card.stale) {
                // The line gives the time the cached card was fetched, and its colour comes from
                // LocalGuardStatus's warn rather than the Material scheme.
                Text(
                    "Leída a las ${ChileTime.hhmm(card.fetchedAtMillis)}; puede no estar al día",
                    color = LocalGuardStatus.current.warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
