/*
 * Stateless helpers for photo evidence: a fixed list of size and quality attempts, a power-of-two
 * downsampling factor for a target size, and the rotation and mirroring for an EXIF orientation
 * code.
 */
package com.ralbedor.guard.n1.evidence;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public abstract class EvidenceLogic {
    /** (maximum dimension, JPEG quality) pairs, tried in order. */
    public static final List INCIDENT_PHOTO_ATTEMPTS;

    static {
        INCIDENT_PHOTO_ATTEMPTS = CollectionsKt.listOf(new Pair(1280, 75), new Pair(1024, 70), new Pair(800, 60), new Pair(640, 50));
    }

    /** Largest power-of-two sample size that keeps the longer side at or above the target. */
    public static int sampleSizeFor(int width, int height, int target) {
        int sampleSize = 1;
        // Any non-positive width, height or target yields 1, meaning no downsampling.
        if (width <= 0 || height <= 0 || target <= 0) {
            return 1;
        }
        while (true) {
            int max = Math.max(width, height);
            int doubled = sampleSize * 2;
            // Keeps doubling while the longer side divided by the next factor still reaches the
            // target. For 4000x3000 and target 1000: 4000/2 is 2000, 4000/4 is 1000, 4000/8 is
            // 500, which is too small, so 4.
            if (max / doubled < target) {
                return sampleSize;
            }
            sampleSize = doubled;
        }
    }

    public static ExifTransform exifTransform(int orientation) {
        // Codes 2 to 8 each map to a rotation of 0, 90, 180 or 270 degrees with or without
        // mirroring; code 1 and any other value give no change.
        switch (orientation) {
            case 2:
                return new ExifTransform(0, true);
            case 3:
                return new ExifTransform(180, false);
            case 4:
                return new ExifTransform(180, true);
            case 5:
                return new ExifTransform(90, true);
            case 6:
                return new ExifTransform(90, false);
            case 7:
                return new ExifTransform(270, true);
            case 8:
                return new ExifTransform(270, false);
            default:
                return new ExifTransform(0, false);
        }
    }
}
