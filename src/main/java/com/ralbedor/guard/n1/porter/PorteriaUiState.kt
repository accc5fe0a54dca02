package com.ralbedor.guard.n1.porter

/**
 * Everything the porter sees. Pure data — the screen is a function of this.
 *
 * @property undo the undo window on the most recent confirmed entry, or
 *   null when there is none to undo.
 * @property statusMessage one line of progress or outcome shown to the porter.
 */
internal data class PorteriaUiState(
    val pass: PassScan = PassScan.Idle,
    val undo: EntryUndo? = null,
    val undoing: Set<String> = emptySet(),
    val units: List<SiteUnit> = emptyList(),
    val unitsWarning: String? = null,
    val newUnit: NewUnitMode = NewUnitMode.Request,
    val inside: List<PorterInsideRow> = emptyList(),
    val visitorParking: Int = 0,
    val rejected: List<PorterRejectedRow> = emptyList(),
    val pendingCount: Int = 0,
    val formError: String? = null,
    val statusMessage: String? = null,
    val entriesSaved: Int = 0,
    val blockedWarning: BlockedWarning? = null,
    val blockedListCount: Int? = null,
    val blockedListAt: String? = null,
    val blocked: List<BlockedEntry> = emptyList(),
    val accessPoints: List<AccessPoint> = emptyList(),
    val chosenAccessPointId: String? = null,
    val authorized: List<AuthorizedVisitRow> = emptyList(),
    val authorizedWarning: String? = null,
    val suggestions: List<Suggestion> = emptyList(),
    val rutPool: List<BookEntry> = emptyList(),
    val door: List<DoorCheckin> = emptyList(),
    val doorWarning: String? = null,
    val doorBusy: Set<String> = emptySet(),
    val doorNotice: String? = null,
    val doorError: String? = null,
    val household: List<HouseholdUnit> = emptyList(),
    val householdAt: String? = null,
    val householdCanEdit: Boolean = false,
    val householdWarning: String? = null,
    val today: List<PorterDayRow> = emptyList(),
    val recent: List<PorterDayRow> = emptyList(),
    val todayAt: String? = null,
    val todayOffline: Boolean = false,
    val insideAt: String? = null,
    val insideOffline: Boolean = false,
    val history: GateHistory<List<PorterDayRow>>? = null,
) {
    /**
     * Whether the unit picker is usable right now: true when at least one unit is active.
     */
    val unitPickerEnabled: Boolean get() = units.isNotEmpty() && units.any { it.active }
}
