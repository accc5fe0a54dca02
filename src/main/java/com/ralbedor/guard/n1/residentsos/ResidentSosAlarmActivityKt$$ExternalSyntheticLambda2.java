/*
 * Two-argument composable callback that passes its captured alert and the composer to
 * ResidentSosDuty.AlarmStatus; both branches of the classId switch make the same call.
 */
package com.ralbedor.guard.n1.residentsos;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class ResidentSosAlarmActivityKt$$ExternalSyntheticLambda2 implements Function2 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ResidentSosAlert f$0;

    /**
     * The changed argument is accepted but not stored; only the alert and classId are kept.
     */
    public /* synthetic */ ResidentSosAlarmActivityKt$$ExternalSyntheticLambda2(ResidentSosAlert residentSosAlert, int changed, int classId) {
        this.$r8$classId = classId;
        this.f$0 = residentSosAlert;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        ComposerImpl composerImpl = (ComposerImpl) composer;
        switch (this.$r8$classId) {
            case 0: {
                // The caller's changed argument is ignored; the flags passed on always come from
                // updateChangedFlags(1).
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                ResidentSosDuty.AlarmStatus(this.f$0, composerImpl, changedFlags);
                return Unit.INSTANCE;
            }
            default: {
                int changedFlags = AnchoredGroupPath.updateChangedFlags(1);
                ResidentSosDuty.AlarmStatus(this.f$0, composerImpl, changedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
