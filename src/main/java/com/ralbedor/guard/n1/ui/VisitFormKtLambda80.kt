/*
 * Restarts the NewVisitForm composable. The object captures every argument of one call, and when
 * Compose re-invokes it with a Composer it calls NewVisitForm again with those same captured
 * values and callbacks. A restart therefore works from the references held since construction, not
 * from any arguments supplied at restart time.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.VisitKind

class VisitFormKtLambda80(
    private val uiState: PorteriaUiState,
    private val busy: Boolean,
    private val draft: PorterDraft,
    private val step: EntryStep,
    private val onDraft: Function1<*, *>,
    private val rut: String,
    private val onBack: Function0<*>,
    private val onRutChange: Function1<*, *>,
    private val onFieldChange: Function2<*, *, *>,
    private val onScanId: Function0<*>,
    private val onStepChange: Function1<*, *>,
    private val onPhoto: Function2<*, *, *>,
    private val onSubmit: Function0<*>,
    private val plateContent: Function3<*, *, *, *>,
    private val idContent: Function3<*, *, *, *>,
    private val onUnitChange: Function1<*, *>,
    private val onNoteChange: Function1<*, *>,
    private val unitLabel: String,
    private val kind: VisitKind,
    private val walkIn: Boolean,
    private val residentName: String,
    private val topBar: ComposableLambdaImpl,
    private val bottomBar: ComposableLambdaImpl,
    changedFlags: Int,
    variant: Int,
) : (Composer, Int) -> Unit {

    // Both variants re-run the form with the same arguments
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed argument is ignored. The flags passed on are derived from a fixed
        // value by updateChangedFlags, so they do not depend on what the caller reported.
        val updateChangedFlags = updateChangedFlags(1)
        // The composer is forwarded so the form recomposes inside the caller's composition.
        NewVisitForm(
            uiState, busy, draft, step, onDraft, rut, onBack, onRutChange, onFieldChange, onScanId,
            onStepChange, onPhoto, onSubmit, plateContent, idContent, onUnitChange, onNoteChange, unitLabel,
            kind, walkIn, residentName, topBar, bottomBar, composer, updateChangedFlags
        )
    }
}
