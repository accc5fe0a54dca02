/*
 * Pairs a rotation in degrees with a mirror flag, as returned by EvidenceLogic.exifTransform;
 * equality, hash and text use both fields.
 */
package com.ralbedor.guard.n1.evidence;

/** How one photo's pixels must be transformed to be upright. */
public final class ExifTransform {
    public final boolean mirrored;
    public final int rotationDegrees;

    /**
     * Rotation comes first here, the reverse of the field order, matching the calls in
     * exifTransform.
     */
    public ExifTransform(int rotationDegrees, boolean mirrored) {
        this.rotationDegrees = rotationDegrees;
        this.mirrored = mirrored;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ExifTransform) {
            ExifTransform exifTransform = (ExifTransform) obj;
            if (this.rotationDegrees == exifTransform.rotationDegrees && this.mirrored == exifTransform.mirrored) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Integer.hashCode returns the value itself, so (90, false) hashes to 90*31 + 1237 = 4027.
        return Boolean.hashCode(this.mirrored) + (Integer.hashCode(this.rotationDegrees) * 31);
    }

    public final String toString() {
        return "ExifTransform(rotationDegrees=" + this.rotationDegrees + ", mirrored=" + this.mirrored + ")";
    }
}
