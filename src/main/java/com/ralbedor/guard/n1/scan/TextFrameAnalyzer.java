package com.ralbedor.guard.n1.scan;

import android.media.Image;
import android.os.SystemClock;

import androidx.camera.core.ImageAnalysis$Analyzer;
import androidx.camera.core.SettableImageProxy;
import androidx.room.RoomDatabase$$ExternalSyntheticLambda0;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.zzw;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.internal.zzn;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.ralbedor.guard.n1.ui.DutyViewModel$$ExternalSyntheticLambda61;

import io.sentry.android.core.AnrIntegration$$ExternalSyntheticLambda1;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

/**
 * Runs on-device text recognition on camera frames, at most once per 300 ms and never two at once.
 */
public final class TextFrameAnalyzer implements ImageAnalysis$Analyzer, AutoCloseable {
    public final AtomicBoolean busy;
    public long lastAtMs;
    public final Function1 onText;
    public final zzn recognizer;

    public TextFrameAnalyzer(Function1 onText) {
        this.onText = onText;
        this.busy = new AtomicBoolean(false);
        this.recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    @Override
    public final void analyze(SettableImageProxy settableImageProxy) {
        Image image = settableImageProxy.mImage.getImage();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Skip the frame unless 300 ms have passed and no recognition is running
        if (image == null || elapsedRealtime - this.lastAtMs < 300 || !this.busy.compareAndSet(false, true)) {
            // Every skipped frame must be closed, or the camera stops delivering new ones.
            settableImageProxy.close();
            return;
        }
        // The time is stamped only after a frame is accepted, so skipped frames never delay the
        // next attempt.
        this.lastAtMs = elapsedRealtime;
        InputImage fromMediaImage = InputImage.fromMediaImage(image, settableImageProxy.mImageInfo.getRotationDegrees());
        zzw processBase = this.recognizer.processBase(fromMediaImage);
        RoomDatabase$$ExternalSyntheticLambda0 onTextSuccessLambda = new RoomDatabase$$ExternalSyntheticLambda0(14, this);
        DutyViewModel$$ExternalSyntheticLambda61 onTextSuccessListenerLambda = new DutyViewModel$$ExternalSyntheticLambda61(13, onTextSuccessLambda);
        // The success handler runs on the main thread.
        processBase.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onTextSuccessListenerLambda);
        // The frame is not closed in this method. It goes, with this analyzer, to the completion
        // listener, and busy stays true until then.
        processBase.addOnCompleteListener(new AnrIntegration$$ExternalSyntheticLambda1(1, this, settableImageProxy));
    }

    @Override
    public final void close() {
        // analyze uses the recognizer, so frames must stop arriving before this runs.
        this.recognizer.close();
    }
}
