/*
 * Draws the household status chips in a flow row: a count chip when the household list has
 * entries, and a time chip for the list timestamp. The time chip switches to the cloud-off icon
 * and warning tone whenever a household warning is set.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.shortClock

internal class HouseholdChips(
    private val porter: PorteriaUiState
) : (FlowRowScope, Composer, Int) -> Unit {
    override fun invoke(
        instance: FlowRowScope,
        impl: Composer,
        intValue: Int
    ) {
        // Skips the whole body when the flag bits report that nothing changed and the composer
        // allows skipping.
        if ((intValue and 0x11) == 16 && impl.skipping) {
      impl.skipToGroupEnd()
      return
    }
        val count = porter.household.size
        if (count > 0) {
      // The count chip's text takes the singular for one entry, "1 depto", and the plural
      // otherwise, for example "4 deptos".
      StatusChip(
      text = "$count ".plus(if (count == 1) "depto" else "deptos"),
      iconRes = R.drawable.ic_home,
      tone = Tone.Neutral,
      modifier = Modifier.testTag("residentes-cuenta"),
      comp = impl,
      changed = 0xd80
    )
    }
        // Without a timestamp no time chip appears; a null clock text leaves just "Lista" after
        // trim.
        porter.householdAt?.let {
      StatusChip(
      text = ("Lista " +
          (shortClock(it, ChileTime.ZONE) ?: "")).trim(),
      iconRes = if (porter.householdWarning != null) R.drawable.ic_cloud_off
      else R.drawable.ic_schedule,
      tone = if (porter.householdWarning != null) Tone.Warn else Tone.Neutral,
      comp = impl,
      changed = 0
    )
    }
    }
}
