/*
 * Re-runs one of two composables, depending on which constructor built the object. The first
 * constructor sets classId 0 and leads to ChoiceKey; the second sets classId 1 and leads to
 * CameraCaptureScreen. Both variants use the same fields, and two of those fields hold different
 * types per variant, so invoke casts them back according to classId. In both branches the first
 * argument must be the ComposerImpl, the second is ignored, and the changed mask gets its lowest
 * bit set before updateChangedFlags.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.evidence.CameraCaptureScreen

class EncomiendaRouteLambda67 : Function2<Any?, Any?, Unit> {
    private val classId: Int
    private val text: String
    private val enabled: Boolean
    private val onClick: Function0<*>
    /**
     * Holds a Modifier for classId 0 and the onCaptured callback for classId 1. The next field
     * likewise holds the Int? key or the onCancel callback.
     */
    private val modifierOrOnCaptured: Any?
    private val keyOrOnCancel: Any?
    private val content: String
    private val changed: Int
    private val defaults: Int

    // Restarts ChoiceKey.
    public constructor(
        text: String,
        enabled: Boolean,
        onClick: Function0<*>,
        modifier: Modifier,
        key: Int?,
        content: String,
        changed: Int,
        defaults: Int
    ) {
        this.classId = 0
        this.text = text
        this.enabled = enabled
        this.onClick = onClick
        this.modifierOrOnCaptured = modifier
        this.keyOrOnCancel = key
        this.content = content
        this.changed = changed
        this.defaults = defaults
    }

    // Restarts CameraCaptureScreen.
    public constructor(
        onCaptured: Function1<*, *>,
        onCancel: Function1<*, *>,
        onClick: Function0<*>,
        enabled: Boolean,
        text: String,
        content: String,
        changed: Int,
        defaults: Int
    ) {
        this.classId = 1
        this.modifierOrOnCaptured = onCaptured
        this.keyOrOnCancel = onCancel
        this.onClick = onClick
        this.enabled = enabled
        this.text = text
        this.content = content
        this.changed = changed
        this.defaults = defaults
    }

    override fun invoke(
        p1: Any?,
        p2: Any?
    ) {
        // Any classId other than 0 takes the CameraCaptureScreen branch.
        if (classId == 0) {
            val modifier: Modifier = this.modifierOrOnCaptured as Modifier
            // The key may be null, which the nullable cast lets through.
            val key: Int? = this.keyOrOnCancel as Int?
            ChoiceKey(
                text,
                enabled,
                onClick,
                modifier,
                key,
                content,
                p1 as ComposerImpl, updateChangedFlags(changed or 0b0001)
            , defaults)
        } else {
            val onCaptured: Function1<*, *> = this.modifierOrOnCaptured as Function1<*, *>
            val onCancel: Function1<*, *> = this.keyOrOnCancel as Function1<*, *>
            CameraCaptureScreen(
                onCaptured, onCancel, onClick, enabled, text, content, p1 as ComposerImpl,
                updateChangedFlags(changed or 0b0001), defaults
            )
        }
    }
}
