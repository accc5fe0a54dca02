/*
 * Holds one ComposableLambdaImpl, built once at class load around the "Nota" text lambda, so every
 * caller reuses the same instance.
 */
package com.ralbedor.guard.n1.assistant;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ComposableSingletons$AssistantCardKt {
    public static final ComposableLambdaImpl notaLambda;

    static {
        ComposableSingletons$AssistantCardKt$lambda$1466625585$1 notaContent = ComposableSingletons$AssistantCardKt$lambda$1466625585$1.INSTANCE;
        notaLambda = new ComposableLambdaImpl(1466625585, notaContent, false);
    }
}
