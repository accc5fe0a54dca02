package com.ralbedor.guard.n1.face;

/** Reasons a face check can be refused. */
public interface FaceRefusal {
}
