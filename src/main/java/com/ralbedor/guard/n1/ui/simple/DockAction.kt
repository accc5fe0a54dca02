package com.ralbedor.guard.n1.ui.simple

import androidx.annotation.DrawableRes

/**
 * One button of the page dock. [hint] is shown under the dock; [hug] makes the button take its own
 * width instead of a share of the row.
 */
data class DockAction(
    @DrawableRes val icon: Int,
    val label: String,
    val testTag: String? = null,
    val hint: String? = null,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val style: BigActionStyle = BigActionStyle.Normal,
    val badge: String? = null,
    val hug: Boolean = false,
)
