/*
 * Supplies slot composables for an incident photo section: a centered 28 dp close icon and two
 * attach slots that emit no UI.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R

internal val incidentPhotoLambda: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The fixed 28 dp size replaces the 24 dp Icon default. The Box centers the icon only when
        // the incoming constraints are larger than it.
        Icon(painter = painterResource(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(size = 28.dp))
    }
}

/**
 * Invoking it emits no UI, so it can fill a required slot without drawing anything.
 */
internal val incidentPhotoAttachLambda: @Composable () -> Unit = {
}

internal val incidentPhotoAttachAltLambda: @Composable () -> Unit = {
}
