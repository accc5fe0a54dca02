package com.ralbedor.guard.n1.face;

public abstract class FaceAligner {

    public static Point mid(Point a, Point b) {
        return new Point((a.x + b.x) / 2.0f, (a.y + b.y) / 2.0f);
    }
}
