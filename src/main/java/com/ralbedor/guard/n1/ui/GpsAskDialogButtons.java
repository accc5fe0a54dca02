/*
 * Draws one dialog button chosen by a variant number, as a composable content lambda. The variant
 * picks the label and whether a PrimaryButton or a SecondaryButton is drawn, and every variant
 * wires the one stored callback as the click handler. Each branch applies the same skip rule: when
 * the low two bits of the changed mask equal 2 and the composer reports it is skipping, the group
 * is skipped instead of redrawn.
 */
package com.ralbedor.guard.n1.ui;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class GpsAskDialogButtons implements Function2 {
    /**
     * Variants 0, 2, 4 and 6 give the same Ahora no secondary button, 1 and 5 give Abrir ajustes,
     * 3 gives Continuar, 7 gives Cerrar and 8 gives Sí, salió; any other value gives the secondary
     * No button.
     */
    public final int variant;
    /**
     * Runs on click whatever the label is, so an Abrir ajustes or Continuar button runs this same
     * function; the caller decides what it does.
     */
    public final Function0 $onDecline;

    public GpsAskDialogButtons(int variant, Function0 onDecline) {
        this.variant = variant;
        this.$onDecline = onDecline;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.variant) {
            case 0: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                // Worked case: with changedArg 2 and a skipping composer, 2 & 3 is 2 and skipping
                // is true, so nothing is drawn and skipToGroupEnd keeps the earlier output. With
                // changedArg 0, or with a composer that is not skipping, the button is drawn.
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    // Secondary buttons get enabled true, nulls for the optional arguments, and
                    // the constant masks 54 and 24; the primary branches pass 54 and 56 with false
                    // in their extra position.
                    DutyBandKt.SecondaryButton("Ahora no", true, this.$onDecline, null, null, composer, 54, 24);
                    break;
                } else {
                    // Skipping leaves the button composed earlier in place, and the callback is
                    // not read on this path.
                    composer.skipToGroupEnd();
                    break;
                }
            }
            case 1: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    DutyBandKt.PrimaryButton("Abrir ajustes", true, this.$onDecline, null, false, null, composer, 54, 56);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
            case 2: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    DutyBandKt.SecondaryButton("Ahora no", true, this.$onDecline, null, null, composer, 54, 24);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
            case 3: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    DutyBandKt.PrimaryButton("Continuar", true, this.$onDecline, null, false, null, composer, 54, 56);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
            case 4: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    DutyBandKt.SecondaryButton("Ahora no", true, this.$onDecline, null, null, composer, 54, 24);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
            case 5: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    DutyBandKt.PrimaryButton("Abrir ajustes", true, this.$onDecline, null, false, null, composer, 54, 56);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
            case 6: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    DutyBandKt.SecondaryButton("Ahora no", true, this.$onDecline, null, null, composer, 54, 24);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
            case 7: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    DutyBandKt.PrimaryButton("Cerrar", true, this.$onDecline, null, false, null, composer, 54, 56);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
            case 8: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    // Only this variant tags its button with inside-confirm through testTag, which
                    // lets UI tests find it. It is also the only branch that passes a modifier
                    // instead of null, with masks 3126 and 48.
                    DutyBandKt.PrimaryButton("Sí, salió", true, this.$onDecline, TestTagKt.testTag(Modifier.Companion.$$INSTANCE, "inside-confirm"), false, null, composer, 3126, 48);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
            default: {
                ComposerImpl composer = (ComposerImpl) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    DutyBandKt.SecondaryButton("No", true, this.$onDecline, null, null, composer, 54, 24);
                    break;
                } else {
                    composer.skipToGroupEnd();
                    break;
                }
            }
        }
        return Unit.INSTANCE;
    }
}
