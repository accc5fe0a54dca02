package com.ralbedor.guard.n1.evidence;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public final class PhotoStamper {
    /**
     * Holds no state, so the one shared INSTANCE can serve all callers.
     */
    public static final PhotoStamper INSTANCE = new PhotoStamper();

    /**
     * Prints the stamp's place (when short enough) and time in the bottom-right corner of [src]
     * over a dark backdrop. A mutable source is drawn on in place; otherwise a copy is.
     */
    public final Bitmap stamp(Bitmap src, PhotoStamp stamp) {
        // The place is only printed when it is short enough to fit in the corner.
        String placeText = null;
        String place = stamp.getPlace();
        if (place != null) {
            String trimmed = place.trim();
            // Blank places, and places longer than 20 chars after trimming, are dropped rather
            // than cut.
            if (trimmed.length() > 0 && trimmed.length() <= 20) {
                placeText = trimmed;
            }
        }
        List<String> lines = new ArrayList<>();
        if (placeText != null) {
            lines.add(placeText);
        }
        lines.add(Instant.ofEpochMilli(stamp.getEpochMs()).atZone(stamp.getZone()).format(PhotoStamp.Companion.getCLOCK()));
        // Canvas needs a mutable bitmap; a null config falls back to ARGB_8888.
        Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap mutableCopy = src.isMutable() ? src : src.copy(config, true);
        // Text scales to 4.5% of the shorter side but never below 14px.
        float textSize = Math.max(14.0f, Math.min(src.getWidth(), src.getHeight()) * 0.045f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setShadowLayer(textSize * 0.08f, 0.0f, 0.0f, Color.BLACK);
        float padding = textSize * 0.4f;
        float lineHeight = textSize * 1.2f;
        float maxWidth = 0f;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, paint.measureText(line));
        }
        // With a 1000x800 bitmap, textSize is 36, padding 14.4 and lineHeight 43.2; two lines
        // give top = 800 - 28.8 - 86.4 = 684.8.
        float top = (mutableCopy.getHeight() - (2 * padding)) - (lines.size() * lineHeight);
        Paint background = new Paint();
        background.setColor(Color.argb(150, 0, 0, 0));
        Canvas canvas = new Canvas(mutableCopy);
        // The backdrop runs to the right and bottom edges and is the widest line plus three
        // paddings wide.
        canvas.drawRect(mutableCopy.getWidth() - maxWidth - (3 * padding), top, mutableCopy.getWidth(), mutableCopy.getHeight(), background);
        int i = 0;
        for (String line : lines) {
            // Baseline of line i is top + padding + (i+1)*lineHeight, raised by a quarter of the
            // text size so descenders stay inside the box.
            canvas.drawText(line, mutableCopy.getWidth() - (padding * 1.5f), (i + 1) * lineHeight + (top + padding) - (textSize * 0.25f), paint);
            i++;
        }
        return mutableCopy;
    }
}
