package com.ralbedor.guard.n1.face;

import android.graphics.Bitmap;

/** Scores the face inside a box of a frame. */
public interface PassiveScorer {
    Float score(Bitmap frame, PixelBox faceBox);
}
