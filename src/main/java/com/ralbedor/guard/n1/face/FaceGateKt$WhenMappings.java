package com.ralbedor.guard.n1.face;

public abstract class FaceGateKt$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[FaceStep.values().length];
        try {
            FaceStep$Companion companion = FaceStep.Companion;
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
