/*
 * A stateless composable picks one of eighteen small UI pieces by an integer code, covering cases
 * 0 to 16 plus a fallback, and draws it from one optional string. Only case 0 reads the string as
 * a presence flag. Every other branch dereferences it with !! and throws NullPointerException when
 * it is null. Text styles come from MaterialTheme typography, and most spacing comes from the
 * GuardSpace and GuardSize values.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.ui.simple.MinTap

// Shared content slot: [id] selects which small piece of UI is drawn for [arg].
@Composable
private fun VisitFormUnitFieldItemImpl(
  id: Int,
  arg: String?,
) {
  // Any id outside 0..16, including negative values, reaches the else branch rather than failing.
  when(id) {
    0 -> {
      Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
        // The string's content is ignored here: any non-null value, even an empty one, shows the
        // check icon, and null shows the chevron, always inside a fixed 64dp box.
        Icon(
          painterResource(if (arg != null) R.drawable.ic_check else R.drawable.ic_chevron_right),
          null,
        )
      }
    }
    1 -> {
      // This draws a character counter, so "hello" renders as "5/500". Nothing in this branch
      // stops text longer than 500 characters; it would show as, for example, "612/500".
      Text("${arg!!.length}/500")
    }
    2 -> {
      val typography = MaterialTheme.typography.bodyLarge
      Text(
        text = arg!!,
        style = typography,
        modifier = Modifier.padding(GuardSpace.lg),
      )
    }
    3 -> {
      val typography = MaterialTheme.typography.bodyLarge
      Column(
        modifier = Modifier.padding(GuardSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
      ) {
        // A null contentDescription means accessibility services skip the camera icon, so only the
        // centered text below it is announced.
        Icon(
          painterResource(R.drawable.ic_photo_camera),
          null,
          Modifier.size(GuardSize.iconLarge),
        )
        Text(
          text = arg!!,
          style = typography,
          textAlign = TextAlign.Center,
        )
      }
    }
    4 -> {
      val typography = MaterialTheme.typography.labelLarge
      Text(
        text = arg!!,
        style = typography,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(horizontal = GuardSpace.md, vertical = GuardSpace.sm),
      )
    }
    5 -> {
      // Branches 5, 6, 9 and 15 draw the same plain Text with the default style, so their ids
      // differ only in what callers choose to pass.
      Text(arg!!)
    }
    6 -> {
      Text(arg!!)
    }
    7 -> {
      val type = MaterialTheme.typography.labelMedium
      Text(
        text = arg!!,
        style = type,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
      )
    }
    8 -> {
      val typography = MaterialTheme.typography.headlineSmall
      Box(contentAlignment = Alignment.Center) {
        Text(
          text = arg!!,
          style = typography,
        )
      }
    }
    9 -> {
      Text(arg!!)
    }
    10 -> {
      val typography = MaterialTheme.typography.titleSmall
      Box(
        Modifier.sizeIn(minWidth = GuardSpace.xxl, minHeight = GuardSpace.xxl).padding(horizontal = GuardSpace.sm),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = arg!!,
          style = typography,
        )
      }
    }
    11 -> {
      // This is a smaller badge than branch 10, with an xl minimum and xs horizontal padding.
      Box(
        Modifier.sizeIn(minWidth = GuardSpace.xl, minHeight = GuardSpace.xl).padding(horizontal = GuardSpace.xs),
        contentAlignment = Alignment.Center,
      ) {
        Text(arg!!, style = MaterialTheme.typography.labelMedium)
      }
    }
    12 -> {
      val typography = MaterialTheme.typography.titleSmall
      Box(
        Modifier.sizeIn(minWidth = GuardSpace.xxl, minHeight = GuardSpace.xxl).padding(horizontal = GuardSpace.sm),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = arg!!,
          style = typography,
        )
      }
    }
    13 -> {
      val type = MaterialTheme.typography.titleLarge
      Row(
        Modifier
          .fillMaxWidth()
          .heightIn(min = MinTap)
          .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Icon(
          painterResource(R.drawable.ic_home),
          null,
          Modifier.size(22.dp),
        )
        Text(
          text = arg!!,
          style = type,
        )
      }
    }
    14 -> {
      Text(
        text = arg!!,
        modifier = Modifier.semantics(mergeDescendants = false) { disabled() },
      )
    }
    15 -> {
      Text(arg!!)
    }
    16 -> {
      val typography = MaterialTheme.typography.titleMedium
      Text(
        text = arg!!,
        style = typography,
        modifier = Modifier.padding(horizontal = GuardSpace.md, vertical = GuardSpace.xs),
      )
    }
    else -> {
      Text(
        text = arg!!,
        modifier = Modifier.testTag("ajustes-cerrar-sesion-aviso"),
      )
    }
  }
}
