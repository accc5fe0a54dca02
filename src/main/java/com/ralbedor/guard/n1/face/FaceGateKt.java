package com.ralbedor.guard.n1.face;

import androidx.startup.StartupException;

import com.ralbedor.guard.n1.ui.DutyBandKt;
import com.ralbedor.guard.n1.ui.EnterDutyPrepare$NeedsOverride;
import com.ralbedor.guard.n1.ui.EnterDutyPrepare$Ready;
import com.ralbedor.guard.n1.ui.EnterDutyPrepare$Rejected;
import com.ralbedor.guard.n1.ui.EnterDutyRecord;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsJVMKt;
import kotlin.collections.EmptyList;

public abstract class FaceGateKt {

    public static final FaceGateStep _access$join(FaceGateState$Gathering s) {
        EmptyList effects = EmptyList.INSTANCE;
        DutyBandKt fix = s.fix;
        if (fix == null) {
            return new FaceGateStep(s, effects);
        }
        Capture capture = s.capture;
        if (capture == null) {
            return new FaceGateStep(s, effects);
        }
        FacePolicy policy = s.policy;
        FaceGateState$Armed armed = new FaceGateState$Armed(policy);
        if (fix instanceof EnterDutyPrepare$Rejected) {
            return new FaceGateStep(armed, effects);
        }
        boolean isReady = fix instanceof EnterDutyPrepare$Ready;
        FacePayload$None none = FacePayload$None.INSTANCE;
        Capture$Unsupported unsupported = Capture$Unsupported.INSTANCE;
        FaceEnroll faceEnroll = s.enroll;
        if (isReady) {
            if (capture instanceof Capture$Done) {
                FacePayload$Proof proofPayload = new FacePayload$Proof(((Capture$Done) capture).proof, faceEnroll);
                FacePolicy facePolicy = s.policy;
                FaceStep faceStep = s.step;
                int attempt = s.attempt;
                FaceEnroll sentEnroll = s.enroll;
                FaceGateState$Sent sent = new FaceGateState$Sent(facePolicy, faceStep, attempt, sentEnroll, proofPayload);
                EnterDutyRecord record = ((EnterDutyPrepare$Ready) fix).record;
                List sendEffects = CollectionsKt__CollectionsJVMKt.listOf(new FaceEffect$Send(record, proofPayload));
                return new FaceGateStep(sent, sendEffects);
            }
            if (capture instanceof Capture$Failed) {
                CaptureFailure captureFailure = ((Capture$Failed) capture).why;
                String captureFailedWhy = FaceWordsKt.captureFailedWhy(captureFailure);
                EnterDutyPrepare$Ready ready = (EnterDutyPrepare$Ready) fix;
                FacePayload$Unavailable unavailablePayload = new FacePayload$Unavailable(captureFailure);
                EnterDutyRecord record = ready.record;
                List offerEffects = CollectionsKt__CollectionsJVMKt.listOf(new FaceEffect$Offer(unavailablePayload, record, captureFailedWhy));
                return new FaceGateStep(armed, offerEffects);
            }
            if (!capture.equals(unsupported)) {
                throw new StartupException(false);
            }
            EnterDutyRecord record = ((EnterDutyPrepare$Ready) fix).record;
            List offerEffects = CollectionsKt__CollectionsJVMKt.listOf(new FaceEffect$Offer(none, record, "Actualiza Guardia."));
            return new FaceGateStep(armed, offerEffects);
        }
        if (!(fix instanceof EnterDutyPrepare$NeedsOverride)) {
            throw new StartupException(false);
        }
        if (capture instanceof Capture$Done) {
            EnterDutyPrepare$NeedsOverride override = (EnterDutyPrepare$NeedsOverride) fix;
            FacePayload$Proof proofPayload = new FacePayload$Proof(((Capture$Done) capture).proof, faceEnroll);
            String why = override.why;
            EnterDutyRecord record = override.record;
            List offerEffects = CollectionsKt__CollectionsJVMKt.listOf(new FaceEffect$Offer(proofPayload, record, why));
            return new FaceGateStep(armed, offerEffects);
        }
        if (capture instanceof Capture$Failed) {
            CaptureFailure captureFailure = ((Capture$Failed) capture).why;
            String captureFailedWhy = FaceWordsKt.captureFailedWhy(captureFailure);
            EnterDutyPrepare$NeedsOverride override = (EnterDutyPrepare$NeedsOverride) fix;
            String overrideWhy = override.why;
            StringBuilder sb = new StringBuilder();
            sb.append(captureFailedWhy);
            sb.append(" ");
            sb.append(overrideWhy);
            String message = sb.toString();
            FacePayload$Unavailable unavailablePayload = new FacePayload$Unavailable(captureFailure);
            EnterDutyRecord record = override.record;
            List offerEffects = CollectionsKt__CollectionsJVMKt.listOf(new FaceEffect$Offer(unavailablePayload, record, message));
            return new FaceGateStep(armed, offerEffects);
        }
        if (!capture.equals(unsupported)) {
            throw new StartupException(false);
        }
        EnterDutyPrepare$NeedsOverride override = (EnterDutyPrepare$NeedsOverride) fix;
        String overrideWhy = override.why;
        String message = "Actualiza Guardia. ".concat(overrideWhy);
        EnterDutyRecord record = override.record;
        List offerEffects = CollectionsKt__CollectionsJVMKt.listOf(new FaceEffect$Offer(none, record, message));
        return new FaceGateStep(armed, offerEffects);
    }

    public static final FaceGateStep refused$again(FaceGateState$Sent s, EnterDutyPrepare$Ready ready, String why) {
        int attempt = s.attempt + 1;
        FaceEnroll faceEnroll = s.enroll;
        FacePolicy facePolicy = s.policy;
        FaceStep faceStep = s.step;
        FaceGateState$Gathering gathering = new FaceGateState$Gathering(facePolicy, faceStep, attempt, faceEnroll, ready, null, why, 32);
        EmptyList effects = EmptyList.INSTANCE;
        return new FaceGateStep(gathering, effects);
    }
}
