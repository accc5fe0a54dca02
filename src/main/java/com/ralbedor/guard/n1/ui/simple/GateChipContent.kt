/*
 * Draws the inside of a gate chip within a row. It shows an icon of size 24 tinted with the
 * scheme's primary color, then the label in titleMedium, then the count in primary when a count is
 * given. Drawing is skipped when the composer reports no change.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size_3ABfNKs
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon_ww6aTOc
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.material3.Typography
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

class GateChipContent(
    private val icon: Int,
    private val scheme: ColorScheme,
    private val label: String,
    private val count: Int?,
) : Function3<RowScope, ComposerImpl, Int, Unit> {

    override fun invoke(
        scope: RowScope,
        composer: ComposerImpl,
        changed: Int
    ) {
        // The content is skipped only when changed masked with 0x11 equals exactly 16 and the
        // composer is skipping. For example, 0x10 gives 16 and may skip, while 0x11 gives 17 and
        // always draws.
        if ((changed and 0x11) != 16 || !composer.skipping) {
            Icon_ww6aTOc(
                painterResource(icon, 0, composer),
                null,
                size_3ABfNKs(Modifier, 24f),
                scheme.primary,
                composer,
                432,
                0
            )
            // Typography is read from the composition local for each text, so both texts use the
            // current theme's titleMedium.
            val local = LocalTypography
            Text__4IGK_g(
                label, null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                (composer.consume(local) as Typography).titleMedium,
                composer, 0, 0, 65534
            )
            val count = count
            // A null count draws no count text, while a count of zero is shown as 0.
            if (count != null) {
                Text__4IGK_g(
                    count.toString(), null, scheme.primary, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    (composer.consume(local) as Typography).titleMedium,
                    composer, 0, 0, 65530
                )
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
