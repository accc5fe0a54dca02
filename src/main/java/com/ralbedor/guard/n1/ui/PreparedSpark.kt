package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

/**
 * The assistant's spark, marking a value the assistant prepared (a proposed type, a suggested
 * collector, a read label). Decorative: the text beside it says what was prepared.
 */
@Composable
fun PreparedSpark(modifier: Modifier = Modifier) {
    Icon(
        painterResource(R.drawable.ic_spark),
        contentDescription = null,
        modifier = modifier.size(GuardSize.icon),
        tint = LocalGuardStatus.current.agent,
    )
}
