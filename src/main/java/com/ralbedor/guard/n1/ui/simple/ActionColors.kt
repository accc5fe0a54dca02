/*
 * Holds the four colors that style an action, with an optional edge color.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.ui.graphics.Color

data class ActionColors(val container: Color, val content: Color, val icon: Color, val edge: Color?)
