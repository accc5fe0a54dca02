/*
 * Draws the blocked-list status chips inside a flow row: a count chip when any entries are
 * blocked, and a time chip when the blocked list has a timestamp.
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

internal class BlockedChips(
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
        if (porter.blocked.isNotEmpty()) {
      val count = porter.blocked.size
      // The count chip's text takes the singular for one entry, for example "1 bloqueado", and the
      // plural otherwise, for example "3 bloqueados".
      StatusChip(
      text = "$count ".plus(if (count == 1) "bloqueado" else "Bloqueados".lowercase()),
      iconRes = R.drawable.ic_lock,
      tone = Tone.Danger,
      modifier = Modifier.testTag("bloqueados-cuenta"),
      comp = impl,
      changed = 0xd80
    )
    }
        // A null timestamp shows no time chip; if shortClock gives null, trim leaves just "Lista".
        porter.blockedListAt?.let {
      StatusChip(
      text = ("Lista " +
          (shortClock(it, ChileTime.ZONE) ?: "")).trim(),
      iconRes = R.drawable.ic_schedule,
      tone = Tone.Neutral,
      comp = impl,
      changed = 0x180
    )
    }
    }
}
