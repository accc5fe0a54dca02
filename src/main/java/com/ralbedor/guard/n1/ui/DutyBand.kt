/*
 * Provides the settings action icon as a slot composable, sized by the shared GuardSize.iconAction
 * token rather than a literal dp value.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

/**
 * The content description lets accessibility services announce this icon.
 */
internal val dutyBandSettingsIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_settings), contentDescription = "Ajustes",
        modifier = Modifier.size(size = GuardSize.iconAction))
}
