/*
 * Composable content callback that draws one of three pieces, chosen by the class id, using the
 * captured modifier and the composer from the first argument. The second argument must be a
 * non-null Integer, or the cast or getClass call throws; its value is otherwise unused. Each
 * branch passes the changed flags that updateChangedFlags computes from 1.
 */
package com.ralbedor.guard.n1.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier$Companion;

import com.ralbedor.guard.n1.ui.simple.UpdateRequiredKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Recomposes the help link, the update chip or the update button, by class id. */
public final class UiContentLambda implements Function2 {
  public final /* synthetic */ int $r8$classId;
  public final Modifier$Companion modifier;
  /**
   * The second int argument is ignored, and the third becomes the class id.
   */
  public /* synthetic */ UiContentLambda(Modifier$Companion modifier, int i, int i2) {
    this.$r8$classId = i2;
    this.modifier = modifier;
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    int i = this.$r8$classId;
    ComposerImpl composerImpl = (ComposerImpl) obj;
    ((Integer) obj2).getClass();
    switch (i) {
      case 0:
        DutyBandKt.HelpLink(this.modifier, composerImpl, AnchoredGroupPath.updateChangedFlags(1));
        return Unit.INSTANCE;
      case 1:
        UpdateRequiredKt.UpdateAppChip(this.modifier, composerImpl, AnchoredGroupPath.updateChangedFlags(1));
        return Unit.INSTANCE;
      default:
        UpdateRequiredKt.UpdateAppButton(this.modifier, composerImpl, AnchoredGroupPath.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
  }
}
