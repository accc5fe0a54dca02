package com.ralbedor.guard.n1.face;

public interface FaceAttachments {
}
