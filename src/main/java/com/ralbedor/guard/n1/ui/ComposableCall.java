/*
 * Stores up to three arguments for one of seventeen composable calls and replays that call when
 * invoked with a composer. The callId picks the target in the switch. The values in first, second
 * and third are stored untyped and cast back at call time, so whoever builds the object must store
 * values of the types the chosen branch expects, or invoke throws ClassCastException. Two
 * convenience constructors fix the id and store their arguments in a slot order that the matching
 * branch reverses. Every branch returns Unit.
 */
package com.ralbedor.guard.n1.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;

import com.ralbedor.guard.n1.ayuda.AyudaStore;
import com.ralbedor.guard.n1.day.PastDay;
import com.ralbedor.guard.n1.face.FaceScreensKt;
import com.ralbedor.guard.n1.location.GpsAsk;
import com.ralbedor.guard.n1.logbook.LogbookRow;
import com.ralbedor.guard.n1.parcel.CourierDraft;
import com.ralbedor.guard.n1.porter.HistoryAsk;
import com.ralbedor.guard.n1.porter.PorterInsideRow;
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert;
import com.ralbedor.guard.n1.residentsos.ResidentSosDuty;
import com.ralbedor.guard.n1.threads.MessageStatus;
import com.ralbedor.guard.n1.threads.MessageUi;
import com.ralbedor.guard.n1.threads.ThreadRef;
import com.ralbedor.guard.n1.ui.simple.AyudaSheetKt;
import com.ralbedor.guard.n1.ui.simple.BigActionKt;
import com.ralbedor.guard.n1.ui.simple.BigActionStyle;
import com.ralbedor.guard.n1.ui.simple.DayChooserKt;
import com.ralbedor.guard.n1.ui.simple.EncomiendaCourierKt;
import com.ralbedor.guard.n1.ui.simple.PorteriaRouteKt;
import com.ralbedor.guard.n1.ui.simple.ReportarRouteKt;
import com.ralbedor.guard.n1.ui.simple.SosRingKt;
import com.ralbedor.guard.n1.ui.simple.VehicleEntryKt;
import com.ralbedor.guard.n1.ui.simple.VisitasHistorialKt;
import com.ralbedor.guard.n1.ui.simple.VisitorSpaces;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.scheduling.DefaultIoScheduler;

public final class ComposableCall implements Function2 {
    /**
     * Selects the switch branch: values 0 to 16 map to specific composables, and any other value
     * falls to ShiftChips.
     */
    public final int callId;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Fixes callId at 14 and stores the receipt in third and the action in second. Branch 14 reads
     * them back as first, third, second, so ReportToast still receives state, receipt and action
     * in that order.
     */
    public ComposableCall(DutyUiState state, ReportReceipt receipt, Function0 action, int changedFlags) {
        this.callId = 14;
        this.first = state;
        this.third = receipt;
        this.second = action;
    }

    /**
     * In this general form the caller supplies callId and must place the three values as that id's
     * branch reads them; for example, id 8 takes a String, a Function1 and a Modifier.
     */
    public ComposableCall(Object first, Object second, Object third, int changedFlags, int callId) {
        this.callId = callId;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes callId at 15 and puts the modifier in first and the two actions in second and third.
     * Branch 15 passes them as second, third, first, so SosRing gets both actions before the
     * modifier.
     */
    public ComposableCall(Function0 firstAction, Function0 secondAction, Modifier modifier, int changedFlags) {
        this.callId = 15;
        this.second = firstAction;
        this.third = secondAction;
        this.first = modifier;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // changedArg only has to be an Integer and its value is ignored. Each branch builds its
        // own changed mask from a constant passed to updateChangedFlags: 1 for most branches, 391
        // for FacePage.
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).getClass();
        // A null in any slot passes its cast and reaches the target composable unchanged.
        switch (this.callId) {
            case 0:
                DutyBandKt.GpsAskDialog((GpsAsk) this.first, (Function0) this.second, (Function0) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 1:
                // Here the third slot must hold a ComposableLambdaImpl, not a plain Function0.
                FaceScreensKt.FacePage((String) this.first, (Function0) this.second, (ComposableLambdaImpl) this.third, composer, AnchoredGroupPath.updateChangedFlags(391));
                return Unit.INSTANCE;
            case 2:
                ResidentSosDuty.ResidentSosFullScreen((ResidentSosAlert) this.first, (Function0) this.second, (Function0) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 3:
                LogbookPanelKt.LogbookNoteEditor((LogbookRow) this.first, (Function0) this.second, (Function2) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 4:
                LogbookPanelKt.LogbookTextEditor((LogbookRow) this.first, (Function0) this.second, (Function1) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 5:
                SosStep.AnswerState((ResidentSosAlert) this.first, (SyncStage) this.second, (String) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 6:
                ThreadPanelKt.PhotoThumb((ThreadRef) this.first, (String) this.second, (ThreadActions) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 7:
                ThreadPanelKt.MessageMarkIcon((MessageStatus) this.first, (ThreadRef) this.second, (MessageUi) this.third, composer, AnchoredGroupPath.updateChangedFlags(513));
                return Unit.INSTANCE;
            case 8:
                VisitKindPickerKt.VisitKindPicker((String) this.first, (Function1) this.second, (Modifier) this.third, composer, AnchoredGroupPath.updateChangedFlags(385));
                return Unit.INSTANCE;
            case 9:
                // The first slot must be exactly Modifier.Companion rather than any Modifier, and
                // the third slot must be a DefaultIoScheduler.
                AyudaSheetKt.AyudaTap((Modifier.Companion) this.first, (AyudaStore) this.second, (DefaultIoScheduler) this.third, composer, AnchoredGroupPath.updateChangedFlags(7));
                return Unit.INSTANCE;
            case 10:
                BigActionKt.ActionBadge((String) this.first, (BigActionStyle) this.second, (Modifier) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 11:
                DayChooserKt.PastDayContent((PastDay) this.first, (Function0) this.second, (ComposableLambdaImpl) this.third, composer, AnchoredGroupPath.updateChangedFlags(393));
                return Unit.INSTANCE;
            case 12:
                EncomiendaCourierKt.CourierStep((CourierDraft) this.first, (List) this.second, (Function1) this.third, composer, AnchoredGroupPath.updateChangedFlags(7));
                return Unit.INSTANCE;
            case 13:
                PorteriaRouteKt.LeaveDialog((PorterInsideRow) this.first, (Function0) this.second, (Function0) this.third, composer, AnchoredGroupPath.updateChangedFlags(49));
                return Unit.INSTANCE;
            case 14:
                ReportarRouteKt.ReportToast((DutyUiState) this.first, (ReportReceipt) this.third, (Function0) this.second, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 15:
                SosRingKt.SosRing((Function0) this.second, (Function0) this.third, (Modifier) this.first, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 16:
                VehicleEntryKt.VisitorParkingPicker((VisitorSpaces) this.first, (Integer) this.second, (Function1) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
            // Any callId outside 0 to 16, such as 17 or -1, lands here, and its slots are read as
            // a List, a HistoryAsk and a Function1 for ShiftChips.
            default:
                VisitasHistorialKt.ShiftChips((List) this.first, (HistoryAsk) this.second, (Function1) this.third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return Unit.INSTANCE;
        }
    }
}
