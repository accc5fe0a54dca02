/*
 * Supplies the composable button content for the patrol point reason dialogs as a two-argument
 * callback that takes a Compose composer and an integer of changed flags. The class id picks one
 * of five buttons, and each is bound to a different callback from the shared PatrolPointActions.
 * Ids 0, 2 and any id outside 0 to 3 draw secondary buttons, while ids 1 and 3 draw primary ones.
 * Every branch returns Unit.
 */
package com.ralbedor.guard.n1.ui;

import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The buttons of the patrol point reason dialogs; the class id picks the label and action.
 */
public final class ReasonDialogButtons implements Function2 {
  public final /* synthetic */ int $r8$classId;
  public final /* synthetic */ PatrolPointActions actions;
  public /* synthetic */ ReasonDialogButtons(PatrolPointActions patrolPointActions, int i) {
    this.$r8$classId = i;
    this.actions = patrolPointActions;
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    int i = this.$r8$classId;
    PatrolPointActions patrolPointActions = this.actions;
    switch (i) {
      case 0:
        ComposerImpl composerImpl = (ComposerImpl) obj;
        // When the low two bits equal 2, no inputs changed. If the composer is also skipping, the
        // group is skipped and nothing is drawn on this pass; for example, flags 6 gives 6 & 3 =
        // 2.
        if ((((Number) obj2).intValue() & 3) == 2 && composerImpl.getSkipping()) {
          composerImpl.skipToGroupEnd();
          break;
        } else {
          DutyBandKt.SecondaryButton("Cancelar", true, patrolPointActions.dismissReason, null, null, composerImpl, 54, 24);
          break;
        }
      case 1:
        ComposerImpl composerImpl2 = (ComposerImpl) obj;
        if ((((Number) obj2).intValue() & 3) == 2 && composerImpl2.getSkipping()) {
          composerImpl2.skipToGroupEnd();
          break;
        } else {
          DutyBandKt.PrimaryButton("Seguir la ronda", true, patrolPointActions.keepWalking, null, false, null, composerImpl2, 54, 56);
          break;
        }
      case 2:
        ComposerImpl composerImpl3 = (ComposerImpl) obj;
        if ((((Number) obj2).intValue() & 3) == 2 && composerImpl3.getSkipping()) {
          composerImpl3.skipToGroupEnd();
          break;
        } else {
          DutyBandKt.SecondaryButton("Cerrar igual", true, patrolPointActions.closeAnyway, null, null, composerImpl3, 54, 24);
          break;
        }
      case 3:
        ComposerImpl composerImpl4 = (ComposerImpl) obj;
        if ((((Number) obj2).intValue() & 3) == 2 && composerImpl4.getSkipping()) {
          composerImpl4.skipToGroupEnd();
          break;
        } else {
          DutyBandKt.PrimaryButton("Acercarme", true, patrolPointActions.dismissFar, null, false, null, composerImpl4, 54, 56);
          break;
        }
      // Any id other than 0 to 3 lands here, including negative ids, and draws the button bound to
      // markFar.
      default:
        ComposerImpl composerImpl5 = (ComposerImpl) obj;
        if ((((Number) obj2).intValue() & 3) == 2 && composerImpl5.getSkipping()) {
          composerImpl5.skipToGroupEnd();
          break;
        } else {
          DutyBandKt.SecondaryButton("Marcar igual", true, patrolPointActions.markFar, null, null, composerImpl5, 54, 24);
          break;
        }
    }
    return Unit.INSTANCE;
  }
}
