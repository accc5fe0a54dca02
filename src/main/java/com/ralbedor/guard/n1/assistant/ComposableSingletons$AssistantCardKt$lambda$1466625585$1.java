/*
 * A Compose content lambda, kept as one shared instance, that emits the text "Nota" with default
 * styling unless Compose says it can be skipped.
 */
package com.ralbedor.guard.n1.assistant;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$AssistantCardKt$lambda$1466625585$1 implements Function2 {
    public static final ComposableSingletons$AssistantCardKt$lambda$1466625585$1 INSTANCE = new ComposableSingletons$AssistantCardKt$lambda$1466625585$1();

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changed) {
        ComposerImpl composerImpl = (ComposerImpl) composer;
        // The text call is skipped only when the low two bits of the changed flags are 2 and the
        // composer allows skipping; otherwise it is emitted again.
        if ((((Number) changed).intValue() & 3) != 2 || !composerImpl.getSkipping()) {
            TextKt.Text__4IGK_g("Nota", null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 6, 0, 131070);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
