/*
 * Callback that re-invokes the round picker dialog composable with the state and actions captured
 * at construction. It passes the composer from the first argument and the changed flags that
 * AnchoredGroupPath.updateChangedFlags computes from 1. Both branches make the same call, so the
 * class id does not change the result.
 */
package com.ralbedor.guard.n1.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Recomposes the round picker dialog with the captured state and actions.
 */
public final class RoundPickerContent implements Function2 {
  public final /* synthetic */ int $r8$classId;
  public final RoundPickActions actions;
  public final DutyUiState state;
  /**
   * The third int argument is ignored, and only the fourth becomes the class id.
   */
  public /* synthetic */ RoundPickerContent(DutyUiState dutyUiState, RoundPickActions roundPickActions, int i, int i2) {
    this.$r8$classId = i2;
    this.state = dutyUiState;
    this.actions = roundPickActions;
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    switch (this.$r8$classId) {
      case 0:
        SosStep.RoundPickerDialog(this.state, this.actions, (ComposerImpl) obj, AnchoredGroupPath.updateChangedFlags(1));
        return Unit.INSTANCE;
      default:
        SosStep.RoundPickerDialog(this.state, this.actions, (ComposerImpl) obj, AnchoredGroupPath.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
  }
}
