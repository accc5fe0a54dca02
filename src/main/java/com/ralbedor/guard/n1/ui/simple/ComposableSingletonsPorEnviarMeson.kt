/*
 * Holds the item renderer for the queue of entries still waiting to be sent. It turns each
 * QueuedLine into a QueuedRow.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl
import cl.safedipro.guardia.R

object `ComposableSingletons$PorEnviarMesonKt` {
  /**
   * The `when` covers both QueuedLine variants, so adding a variant requires a branch here.
   */
  @JvmField
  public val `lambda$1984307973`: ComposableLambdaImpl =
      ComposableLambdaImpl(1984307973, @Composable { line: QueuedLine ->
      when (line) {
      is QueuedLine.Record-> {
      // The subtitle joins the record's time and place with " · ". For example, at "09:15" and
      // where "Acceso" give "09:15 · Acceso". The icon comes from the record itself.
      QueuedRow(
      titulo = line.record.title,
      subtitle = "${line.record.at} · ${line.record.where}",
      iconRes = line.record.icon)
      }

      is QueuedLine.Others-> {
      // A grouped line always uses the schedule icon. A count of 3 yields the subtitle "3 por
      // enviar".
      QueuedRow(
      titulo = line.label,
      subtitle = "${line.count} por enviar",
      iconRes = R.drawable.ic_schedule)
      }
      }
      }, false)


}
