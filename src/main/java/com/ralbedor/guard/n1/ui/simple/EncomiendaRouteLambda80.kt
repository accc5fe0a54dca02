/*
 * Runs one of two click actions, chosen by the constructor that built the object; six shared
 * fields hold different values per variant. For classId 0 it collects every parcel in a desk group
 * under a typed porter name and then calls the loading callback. For classId 1 it toggles a
 * household person as recipient: it clears the selection when that person is already matched, and
 * otherwise selects them and may fill in their name.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.parcel.ParcelCollectDraft
import com.ralbedor.guard.n1.parcel.ParcelDeskGroup
import com.ralbedor.guard.n1.parcel.RecipientDraft
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.ui.PorteriaActions

class EncomiendaRouteLambda80 : Function0<Unit> {
    private val classId: Int
    private val groupOrDraft: Any?
    private val onDoneOrPerson: Any?
    private val nameStateOrOnSelect: Any?
    private val actionsOrOnNamed: Any?
    private val text: String
    private val noteStateOrPeople: Any?

    // Collects every parcel of a desk group.
    public constructor(
        group: ParcelDeskGroup,
        loading: Function0<*>,
        deliverError: MutableState<String?>,
        actions: GateActions,
        deliveredNote: String,
        porteroName: MutableState<String>
    ) {
        this.classId = 0
        this.groupOrDraft = group
        this.onDoneOrPerson = loading
        this.nameStateOrOnSelect = deliverError
        this.actionsOrOnNamed = actions
        this.text = deliveredNote
        this.noteStateOrPeople = porteroName
    }

    // Toggles a household person as the recipient.
    public constructor(
        state: RecipientDraft,
        selectedId: HouseholdPerson,
        onSelectFamily: Function1<*, *>,
        typedName: String,
        existing: List<HouseholdPerson>?,
        onRecipientNamed: Function1<*, *>
    ) {
        this.classId = 1
        this.groupOrDraft = state
        this.onDoneOrPerson = selectedId
        this.nameStateOrOnSelect = onSelectFamily
        this.text = typedName
        this.noteStateOrPeople = existing
        this.actionsOrOnNamed = onRecipientNamed
    }

    public override fun invoke() {
        if (classId == 0) {
            // A blank name stops everything: no parcel is collected and the done callback is not
            // called.
            val porterName: String = (this.nameStateOrOnSelect as MutableState<String>).value.trim()
            if (porterName.isEmpty()) {
                return
            }
            // Each parcel gets its own ParcelCollectDraft with its key, the porter name, the
            // stored text and the other state's trimmed value, which becomes null when blank. For
            // example, a value of two spaces sends null.
            for (row in (this.groupOrDraft as ParcelDeskGroup).parcels) {
                val porteria: PorteriaActions = (this.actionsOrOnNamed as GateActions).porteria
                porteria.collectParcel.invoke(
                    ParcelCollectDraft(row.key, porterName, this.text, (this.noteStateOrPeople as MutableState<String>).value.trim().takeIf { it.isNotEmpty() })
                )
            }
            (this.onDoneOrPerson as Function0<Unit>).invoke()
        } else {
            // Picking the person who is already matched sends "none" to the select callback and
            // ends there, so selecting the same person twice clears the choice.
            if ((this.groupOrDraft as RecipientDraft).matchedPersonId == (this.onDoneOrPerson as HouseholdPerson).id) {
                (this.nameStateOrOnSelect as Function1<String, Unit>).invoke("none")
                return
            }
            // The name is only replaced when it is blank or still matches a household person's name.
            val name: String = this.text
            if (!name.isBlank()) {
                val existingNorm: String = name.trim()
                // A null list makes the comparison false. So a non-blank typed name that no
                // person's trimmed fullName equals is kept as typed.
                if ((this.noteStateOrPeople as List<HouseholdPerson>?)?.any({ it.fullName.trim() == existingNorm }) == true) {
                    (this.actionsOrOnNamed as Function1<String, Unit>).invoke((this.onDoneOrPerson as HouseholdPerson).fullName.trim())
                }
            } else {
                (this.actionsOrOnNamed as Function1<String, Unit>).invoke((this.onDoneOrPerson as HouseholdPerson).fullName.trim())
            }
            (this.nameStateOrOnSelect as Function1<String, Unit>).invoke((this.onDoneOrPerson as HouseholdPerson).id)
        }
    }
}
