/*
 * Provides page layout helpers. ScreenHeightPage measures the space available to it and centres a
 * width-capped inner column inside an outer column that scrolls vertically. MesonRowSlot places
 * its content in a MesonRow and passes it a width modifier.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A vertically scrollable page that is at least [SCREEN_PAGE_MIN_HEIGHT] tall, or as tall as the
 * available height when that is larger.
 */
@Composable
internal fun ScreenHeightPage(content: @Composable ColumnScope.() -> Unit) {
    // The constraints are read outside the scrolling column, where maxHeight is still the real
    // available height rather than unbounded.
    BoxWithConstraints {
        // The height is the larger of the two values. For example, with 500dp available and a
        // 600dp minimum the page is 600dp tall, and the outer column scrolls by 100dp.
        val pageHeight = if (maxHeight >= SCREEN_PAGE_MIN_HEIGHT) maxHeight else SCREEN_PAGE_MIN_HEIGHT
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The width is capped at 680dp and centred by the outer column. The fixed height fills
            // at least the visible area, and children are stacked with 12dp gaps.
            Column(
                modifier = Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .height(pageHeight)
                    .padding(start = 16.dp, top = TASK_TOP, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

/** Hands [content] a modifier sized to its intrinsic width inside a [MesonRow]. */
@Composable
internal fun MesonRowSlot(content: @Composable (Modifier) -> Unit) {
    MesonRow {
        // IntrinsicSize.Max sizes the element that uses this modifier to its maximum intrinsic
        // width.
        content(Modifier.width(IntrinsicSize.Max))
    }
}
