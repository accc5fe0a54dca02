/*
 * Runs on-device Latin text recognition on camera frames and passes the recognized text to onText
 * on the main thread. analyze accepts at most one frame per 300 ms and one recognition at a time,
 * gated by lastAtMs and busy. Each frame is closed right away when skipped, or when its task
 * completes. close releases the recognizer.
 */
package com.ralbedor.guard.n1.scan;

import android.media.Image;
import android.os.SystemClock;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

public final class TextFrameAnalyzer implements ImageAnalysis.Analyzer, AutoCloseable {
    public final AtomicBoolean busy;
    public long lastAtMs;
    public final Function1 onText;
    public final TextRecognizer recognizer;

    public TextFrameAnalyzer(Function1 onText) {
        this.onText = onText;
        this.busy = new AtomicBoolean(false);
        this.recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    @Override
    public final void analyze(ImageProxy settableImageProxy) {
        Image image = settableImageProxy.getImage();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Skip the frame unless 300 ms have passed and no recognition is running
        if (image == null || elapsedRealtime - this.lastAtMs < 300 || !this.busy.compareAndSet(false, true)) {
            // The frame must be closed here, or CameraX stops delivering new frames to the
            // analyzer.
            settableImageProxy.close();
            return;
        }
        // Stamped when work begins, so a frame accepted at 1000 ms blocks others until 1300 ms,
        // however long recognition takes.
        this.lastAtMs = elapsedRealtime;
        InputImage fromMediaImage = InputImage.fromMediaImage(image, settableImageProxy.getImageInfo().getRotationDegrees());
        Task<Text> processBase = this.recognizer.process(fromMediaImage);
        processBase.addOnSuccessListener(TaskExecutors.MAIN_THREAD, text -> this.onText.invoke(text.getText()));
        // Runs on success or failure; busy is cleared so the next frame can start, and the frame
        // stays open until now because the InputImage reads from it.
        processBase.addOnCompleteListener(done -> {
            this.busy.set(false);
            settableImageProxy.close();
        });
    }

    @Override
    public final void close() {
        this.recognizer.close();
    }
}
