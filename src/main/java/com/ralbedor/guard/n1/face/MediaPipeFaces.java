package com.ralbedor.guard.n1.face;

import java.util.ArrayList;

public abstract class MediaPipeFaces {

    /** The mesh point at the given index, scaled to a w by h pixel frame. */
    public static final Point seen$px(int w, int h, int eye, ArrayList<MeshPoint> mesh) {
        return new Point(mesh.get(eye).x * w, mesh.get(eye).y * h);
    }
}
