package com.ralbedor.guard.n1.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.AuthMeResponse
import com.ralbedor.guard.n1.api.DispatchDto
import com.ralbedor.guard.n1.api.FaceEnrollWire
import com.ralbedor.guard.n1.api.FaceLivenessWire
import com.ralbedor.guard.n1.api.FaceProofWire
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.PatrolStartResultDto
import com.ralbedor.guard.n1.assistant.AssistantRepository
import com.ralbedor.guard.n1.duty.AssignedShiftRules
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.duty.Geofence
import com.ralbedor.guard.n1.duty.RadiusWatch
import com.ralbedor.guard.n1.duty.ShiftPhase
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.duty.isCancelled
import com.ralbedor.guard.n1.duty.isValid
import com.ralbedor.guard.n1.security.IntegrityClient
import com.ralbedor.guard.n1.duty.workingShift
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.face.FaceAttachment
import com.ralbedor.guard.n1.face.FaceAttachmentStore
import com.ralbedor.guard.n1.face.FaceEvent
import com.ralbedor.guard.n1.face.FaceGateState
import com.ralbedor.guard.n1.face.FacePayload
import com.ralbedor.guard.n1.face.FacePolicy
import com.ralbedor.guard.n1.face.FacePolicyCache
import com.ralbedor.guard.n1.face.FaceStatus
import com.ralbedor.guard.n1.incident.CentralPhoneRules
import com.ralbedor.guard.n1.incident.IncidentDraft
import com.ralbedor.guard.n1.incident.IncidentTypes
import com.ralbedor.guard.n1.porter.PorteriaUiState
import com.ralbedor.guard.n1.porter.PorterPhotos
import com.ralbedor.guard.n1.patrol.FarFromPoint
import com.ralbedor.guard.n1.scan.NfcRadio
import com.ralbedor.guard.n1.incident.IncidentFactory
import com.ralbedor.guard.n1.incident.IncidentKind
import com.ralbedor.guard.n1.incident.IncidentSeverity
import com.ralbedor.guard.n1.incident.SosConfirmationDecision
import com.ralbedor.guard.n1.task.TaskInstance
import com.ralbedor.guard.n1.task.TaskStatus
import com.ralbedor.guard.n1.session.StoredCredential
import com.ralbedor.guard.n1.outbox.IncidentOutboxEntity
import com.ralbedor.guard.n1.incident.SosConfirmationGate
import com.ralbedor.guard.n1.location.DutyGpsWatchdog
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.location.DutyLocationFix
import com.ralbedor.guard.n1.location.DutyLocationService
import com.ralbedor.guard.n1.location.GpsFixStatus
import com.ralbedor.guard.n1.location.LocationDuty
import com.ralbedor.guard.n1.location.LocationPermissionLevel
import com.ralbedor.guard.n1.location.OpenDuty
import com.ralbedor.guard.n1.logbook.LogbookQueuedIncident
import com.ralbedor.guard.n1.logbook.LogbookRow
import com.ralbedor.guard.n1.logbook.LogbookViewModel
import com.ralbedor.guard.n1.notices.BuildingNotices
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.outbox.CheckpointOutboxItem
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.FilePositionQuarantine
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.HouseholdEditOutboxRepository
import com.ralbedor.guard.n1.outbox.IncidentOutboxItem
import com.ralbedor.guard.n1.outbox.IncidentOutboxRepository
import com.ralbedor.guard.n1.outbox.LogbookEditOutboxRepository
import com.ralbedor.guard.n1.outbox.LogbookEventItem
import com.ralbedor.guard.n1.outbox.LogbookEventOutboxRepository
import com.ralbedor.guard.n1.outbox.LogbookNoteOutboxRepository
import com.ralbedor.guard.n1.outbox.MediaCounts
import com.ralbedor.guard.n1.outbox.MediaOutboxEntity
import com.ralbedor.guard.n1.outbox.MediaOutboxRepository
import com.ralbedor.guard.n1.outbox.OutboxFlushWorker
import com.ralbedor.guard.n1.outbox.OutboxLogic
import com.ralbedor.guard.n1.outbox.ParcelEventItem
import com.ralbedor.guard.n1.outbox.ParcelEventOutboxRepository
import com.ralbedor.guard.n1.outbox.PendingClockInDrain
import com.ralbedor.guard.n1.outbox.PendingClockOutDrain
import com.ralbedor.guard.n1.outbox.PorterEventItem
import com.ralbedor.guard.n1.outbox.PorterEventOutboxRepository
import com.ralbedor.guard.n1.outbox.PositionOutboxRepository
import com.ralbedor.guard.n1.outbox.PositionSeqFloor
import com.ralbedor.guard.n1.outbox.PostOrderAckOutboxRepository
import com.ralbedor.guard.n1.outbox.ResidentRequestOutboxRepository
import com.ralbedor.guard.n1.outbox.RoundCloses
import com.ralbedor.guard.n1.outbox.SessionOwnerStore
import com.ralbedor.guard.n1.outbox.SosDetailsOutboxRepository
import com.ralbedor.guard.n1.outbox.flush
import com.ralbedor.guard.n1.outbox.TaskOutboxRepository
import com.ralbedor.guard.n1.parcel.ParcelDeskViewModel
import com.ralbedor.guard.n1.parcel.ParcelHandedCache
import com.ralbedor.guard.n1.patrol.Checkpoint
import com.ralbedor.guard.n1.patrol.CheckpointCompleteResult
import com.ralbedor.guard.n1.patrol.CheckpointCompletion
import com.ralbedor.guard.n1.patrol.CheckpointQr
import com.ralbedor.guard.n1.patrol.GpsMarkPlan
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.patrol.PatrolSessionState
import com.ralbedor.guard.n1.patrol.PatrolSessionStore
import com.ralbedor.guard.n1.patrol.PatrolStartResult
import com.ralbedor.guard.n1.patrol.PendingRoundStarts
import com.ralbedor.guard.n1.patrol.PointVerdict
import com.ralbedor.guard.n1.patrol.SiteRoundsStore
import com.ralbedor.guard.n1.porter.BlockedListStore
import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.HouseholdStore
import com.ralbedor.guard.n1.porter.KnownVisitorBook
import com.ralbedor.guard.n1.porter.NewUnitResult
import com.ralbedor.guard.n1.porter.OnlineIdReader
import com.ralbedor.guard.n1.porter.PorterDraft
import com.ralbedor.guard.n1.porter.GateController
import com.ralbedor.guard.n1.porter.PorterBookStore
import com.ralbedor.guard.n1.porter.PorterSyncStage
import com.ralbedor.guard.n1.porter.PorteriaViewModel
import com.ralbedor.guard.n1.postorder.CheckpointActionFormLogic
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.postorder.PostOrderLogic
import com.ralbedor.guard.n1.postorder.PostOrderStore
import com.ralbedor.guard.n1.postorder.SavedPostOrder
import com.ralbedor.guard.n1.resident.ResidentRequestViewModel
import com.ralbedor.guard.n1.residentsos.ResidentSosAckState
import com.ralbedor.guard.n1.residentsos.ResidentSosAlert
import com.ralbedor.guard.n1.residentsos.ResidentSosAlertLogic
import com.ralbedor.guard.n1.residentsos.ResidentSosAlertRepository
import com.ralbedor.guard.n1.residentsos.ResidentSosDuty
import com.ralbedor.guard.n1.residentsos.ResidentSosFlush
import com.ralbedor.guard.n1.residentsos.ResidentSosReconcile
import com.ralbedor.guard.n1.session.CredentialClockInGate
import com.ralbedor.guard.n1.session.GuardCredential
import com.ralbedor.guard.n1.session.GuardCredentialCard
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.session.GuardProfile
import com.ralbedor.guard.n1.session.SessionSite
import com.ralbedor.guard.n1.session.SessionSiteRules
import com.ralbedor.guard.n1.session.StoredCredentialCard
import com.ralbedor.guard.n1.session.clockInGate
import com.ralbedor.guard.n1.sync.HeartbeatWorker
import com.ralbedor.guard.n1.sync.PhoneCounters
import com.ralbedor.guard.n1.threads.ThreadRepository
import com.ralbedor.guard.n1.threads.ThreadSignal
import com.ralbedor.guard.n1.time.CapturedTime
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.time.TimeClaim
import com.ralbedor.guard.n1.ui.DutyViewModel
import com.ralbedor.guard.n1.ui.simple.QueuedRecord
import java.io.File
import java.io.Serializable
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * View model for the duty screen. It keeps the whole UI state as one immutable
 * [DutyUiState] snapshot; loaders collect into it for as long as viewModelScope lives.
 * It drives the guard's shift, patrol checkpoints, household edits and SOS.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class DutyViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        // Actions a guard may take on a resident SOS alert.
        @JvmField
        val RESIDENT_SOS_ACTIONS: Set<String> = setOf("on-site", "complete")

        // Pure function: it folds one observed queue change into the counts and leaves everything
        // else in the state as it was.
        fun applyQueueTo(state: DutyUiState, observed: QueueChange.Observed): DutyUiState =
            state.copy(queue = state.queue.reduce(observed))
    }

    /** SOS armed by the guard and awaiting confirmation; cleared when SOS is disarmed. */
    internal var armedSos: ArmedSos? = null

    /** Shift id of the shift being closed, taken from the enter-duty record or the assigned shift. */
    var closingShiftId: String? = null
    internal var drainedWhileSending: PendingClockInDrain.Outcome? = null
    var enterDutySending: Boolean = false
    var farMarkPlan: GpsMarkPlan.WithFix? = null
    var gpsFixAgeJob: Job? = null
    var gpsNotice: String? = null

    /** The shift list of the last server answer, compared against each poll. */
    @Volatile
    var lastShiftsAnswer: List<*>? = null
    var markingCheckpointId: String? = null

    /**
     * The clock-in offered for a supervisor override, kept together with its face payload
     * until the guard decides.
     */
    internal var offeredRecord: EnterDutyRecord? = null

    /** True while a shift restored on the phone has not yet been confirmed by the server. */
    var restoredUnconfirmed: Boolean = false

    /** Countdown expiry job; cancelled when SOS is disarmed. */
    var sosExpireJob: Job? = null

    /**
     * Writes go here; state exposes the same flow read-only.
     */
    val _state: MutableStateFlow<DutyUiState>
    val radiusWatch: RadiusWatch
    val state: StateFlow<DutyUiState>
    val apiBase: String
    val startupDiskDispatcher: CoroutineDispatcher
    val outbox: CheckpointOutboxRepository
    val incidentOutbox: IncidentOutboxRepository
    val mediaOutbox: MediaOutboxRepository
    val sosDetails: SosDetailsOutboxRepository
    val postOrderAckOutbox: PostOrderAckOutboxRepository
    val porterOutbox: PorterEventOutboxRepository
    val parcelOutbox: ParcelEventOutboxRepository
    val residentRequestOutbox: ResidentRequestOutboxRepository
    val logbookOutbox: LogbookEventOutboxRepository
    val logbookNotes: LogbookNoteOutboxRepository
    val logbookEdits: LogbookEditOutboxRepository
    val householdEdits: HouseholdEditOutboxRepository
    val taskOutbox: TaskOutboxRepository

    /**
     * A set holds one entry per id, so adding an id already in flight returns false.
     */
    val taskCompletionsInFlight: LinkedHashSet<String>
    val positionOutbox: PositionOutboxRepository
    val positionQuarantine: FilePositionQuarantine
    val buildingNotices: BuildingNotices
    internal val porteria: PorteriaViewModel
    val parcelDesk: ParcelDeskViewModel
    val residentDesk: ResidentRequestViewModel
    val shiftNotes: AssistantRepository
    val logbookDesk: LogbookViewModel
    val residentSos: ResidentSosAlertRepository
    val threads: ThreadRepository
    val centralPhones: FacePolicyCache
    internal val savedPostOrders: PostOrderStore

    /** Pending SOS confirmation state; cleared when SOS is disarmed. */
    val sosConfirmationGate: SosConfirmationGate
    internal var offeredFace: FacePayload
    internal var faceGate: FaceGateState
    val credentials: GuardCredentialStore
    var lastAccountId: String

    /**
     * Consecutive equal profiles, null after null included, are dropped, so collectors run only on a
     * change.
     */
    val sessionProfile: Flow<GuardProfile?>
    val pendingClockOuts: PendingClockOutStore
    internal val savedShifts: SavedShiftsStore
    val screenVisible: MutableStateFlow<Boolean>
    val inboxLive: MutableStateFlow<Boolean>
    val readSosCentralNow: MutableStateFlow<Int>
    internal val enterDutyEvents: EnterDutyClientEventStore
    val faceAttachments: FaceAttachmentStore
    val facePolicies: FacePolicyCache
    val patrolStore: PatrolSessionStore
    val roundStarts: PendingRoundStarts
    val routeStore: SiteRoundsStore
    val siteRounds: SiteRoundsStore

    /**
     * Built on first access rather than in init. Kotlin's default lazy is synchronized, so
     * concurrent first reads still build a single instance.
     */
    val integrity by lazy {
        IntegrityClient(app)
    }

    /** Becomes true once the loaded profile has been applied to [state]. */
    val profileApplied: MutableStateFlow<Boolean>
    val faceActions: FaceActions
    val onlineIdReader: OnlineIdReader

    /**
     * The API client for the signed-in guard.
     */
    val api: GuardApiClient
        // The bearer is read at call time, so a session exchanged since construction is used.
        get() = GuardApiClient(
            apiBase,
            credentials.accessToken(),
            ::refreshSession,
        )

    init {
        // toSet returns an insertion-ordered set, so queueUnread starts with every QueueSource in
        // declaration order.
        _state = MutableStateFlow(
            DutyUiState(queue = QueueCounts.Unread, queueUnread = QueueSource.entries.toSet())
        )
        radiusWatch = RadiusWatch()
        // Observers read this read-only view, and writes go through _state.
        state = _state.asStateFlow()
        apiBase = ApiEndpoints.base
        // Dispatchers.IO keeps startup file and database reads off the main thread.
        startupDiskDispatcher = Dispatchers.IO
        outbox = CheckpointOutboxRepository.create(app)
        incidentOutbox = IncidentOutboxRepository.create(app)
        mediaOutbox = MediaOutboxRepository(GuardDatabase.get(app).mediaOutboxDao())
        sosDetails = SosDetailsOutboxRepository(GuardDatabase.get(app))
        postOrderAckOutbox = PostOrderAckOutboxRepository(GuardDatabase.get(app).postOrderAckOutboxDao())
        porterOutbox = PorterEventOutboxRepository(
            GuardDatabase.get(app).porterEventDao(),
            MediaOutboxRepository(GuardDatabase.get(app).mediaOutboxDao()),
            PhotoStore(app),
        )
        parcelOutbox = ParcelEventOutboxRepository(GuardDatabase.get(app).parcelEventDao())
        residentRequestOutbox = ResidentRequestOutboxRepository(GuardDatabase.get(app).residentRequestDao())

        // One PhotoStore instance backs both the lambda and the bound delete reference given to
        // logbookOutbox.
        val photos = PhotoStore(app)
        logbookOutbox = LogbookEventOutboxRepository(
            GuardDatabase.get(app).logbookEventDao(),
            { path -> File(path) },
            photos::delete,
            app.cacheDir,
        )

        val database = GuardDatabase.get(app)
        val logbookEventDao = database.logbookEventDao()
        val logbookNoteDao = database.logbookNoteDao()
        logbookNotes = LogbookNoteOutboxRepository(logbookNoteDao) { localEntryId -> logbookEventDao.serverId(localEntryId) }
        logbookEdits = LogbookEditOutboxRepository(GuardDatabase.get(app).logbookEditDao())
        householdEdits = HouseholdEditOutboxRepository(GuardDatabase.get(app).householdEditDao())
        taskOutbox = TaskOutboxRepository.create(app)
        // Keeps strings in insertion order. Adding one already present leaves the set unchanged.
        taskCompletionsInFlight = LinkedHashSet()

        val positionDao = GuardDatabase.get(app).positionOutboxDao()
        positionOutbox = PositionOutboxRepository(
            positionDao,
            FilePositionQuarantine.get(app),
            PositionSeqFloor(app),
            SessionOwnerStore(app),
        )
        // This comes from the same get(app) call as the quarantine handed to positionOutbox above.
        positionQuarantine = FilePositionQuarantine.get(app)

        // Building notices: the porter-unit list feeds the notice store's sync.
        val unitNotices = NoticeStore(File(app.filesDir, "porter-units"))
        // Notice state is written through the controller's own flow and read through its state.
        buildingNotices = BuildingNotices(
            feed = { api },
            store = NoticeStore(File(app.filesDir, "building-notices")),
            siteId = { ownedDuty()?.siteId },
            nowEpochMs = { System.currentTimeMillis() },
        )

        val blockedStore = BlockedListStore(File(app.filesDir, "porter-blocked"))
        val gateStore = GateController(File(app.filesDir, "porter-gate"))
        val householdStore = HouseholdStore(File(app.filesDir, "porter-household"))
        // Android excludes noBackupFilesDir from automatic backup, so the porter book is never
        // restored from a backup.
        val bookDir = File(app.applicationContext.noBackupFilesDir, "porter-book")
        // The book file sits inside bookDir, so both share the no-backup location.
        val book = PorterBookStore(app, bookDir)
        // unitNotices is the same instance later given to parcelDesk and residentDesk, so all
        // three desks read one porter-unit list.
        porteria = PorteriaViewModel(
            store = porterOutbox,
            units = unitNotices,
            blocked = blockedStore,
            api = { api },
            accountId = { accountId() },
            siteId = { ownedDuty()?.siteId ?: _state.value.site?.id },
            dutySiteId = { ownedDuty()?.siteId },
            // The in-app send re-reads the gate once the entries are sent (flushOutbox).
            onFlushRequested = { sendQueued(false) },
            gate = gateStore,
            household = householdStore,
            repo = book,
            photos = object : PorterPhotos {
                override suspend fun queue(photo: CapturedPhoto, visitLocalId: String, siteId: String, accountId: String) =
                    queuePhoto(photo, visitLocalId, siteId, accountId)

                override suspend fun discard(clientEventId: String, accountId: String) {
                    mediaOutbox.dao.deleteUnlinked(accountId, clientEventId)
                }
            },
        )

        val handed = ParcelHandedCache(File(app.filesDir, "parcel-handed"))
        parcelDesk = ParcelDeskViewModel(
            store = parcelOutbox,
            units = unitNotices,
            api = { api },
            accountId = { accountId() },
            siteId = { ownedDuty()?.siteId ?: _state.value.site?.id },
            onFlushRequested = { OutboxFlushWorker.enqueue(getApplication(), apiBase) },
            nowIso = { Instant.now().toString() },
            nowEpochMs = { System.currentTimeMillis() },
            handedCache = handed,
            dutySiteId = { ownedDuty()?.siteId },
        )

        residentDesk = ResidentRequestViewModel(
            store = residentRequestOutbox,
            units = unitNotices,
            api = { api },
            accountId = { accountId() },
            siteId = { ownedDuty()?.siteId ?: _state.value.site?.id },
            onFlushRequested = { OutboxFlushWorker.enqueue(getApplication(), apiBase) },
            nowIso = { Instant.now().toString() },
            nowEpochMs = { System.currentTimeMillis() },
        )

        shiftNotes = AssistantRepository({ api })

        logbookDesk = LogbookViewModel(
            store = logbookOutbox,
            api = { api },
            accountId = { accountId() },
            siteId = { ownedDuty()?.siteId ?: _state.value.site?.id },
            dutySessionId = { (ownedDuty() as? WorkingShift.Open)?.duty?.serverSessionId },
            heldForShiftId = { (ownedDuty() as? WorkingShift.Pending)?.clockIn?.shiftId },
            onFlushRequested = { OutboxFlushWorker.enqueue(getApplication(), apiBase) },
            // A repeated draft is dropped, so a retry never stores a note twice.
            queueNote = { draft -> logbookNotes.insertIgnore(draft) },
            queueEdit = { edit -> logbookEdits.save(edit) },
            nowIso = { Instant.now().toString() },
            nowEpochMs = { System.currentTimeMillis() },
            today = { ChileTime.today().toString() },
        )

        residentSos = ResidentSosAlertRepository(GuardDatabase.get(app).residentSosAlertDao())
        threads = ThreadRepository.create(app)
        centralPhones = FacePolicyCache(app)
        savedPostOrders = PostOrderStore(app)
        sosConfirmationGate = SosConfirmationGate()
        // Face capture starts with nothing offered, and the gate starts armed with the Off policy
        // until another policy is applied.
        offeredFace = FacePayload.None
        faceGate = FaceGateState.Armed(FacePolicy.Off)
        credentials = GuardCredentialStore.get(app)
        lastAccountId = ""
        // Consecutive profiles with the same account are dropped, so the transformLatest below
        // restarts only on a real change rather than on every repeated emission.
        sessionProfile = credentials.profile
        pendingClockOuts = PendingClockOutStore(File(app.filesDir, "pending-clock-out"))
        savedShifts = SavedShiftsStore(File(app.filesDir, "saved-shifts"))
        // Visibility and inbox liveness start false and readSosCentralNow starts at 0 until
        // collectors or the screen change them.
        screenVisible = MutableStateFlow(false)
        inboxLive = MutableStateFlow(false)
        readSosCentralNow = MutableStateFlow(0)
        enterDutyEvents = EnterDutyClientEventStore(File(app.filesDir, "enter-duty-client-event"))
        faceAttachments = FaceAttachmentStore.create(app)
        // MODE_PRIVATE limits this preferences file to this app.
        facePolicies = FacePolicyCache(app.getSharedPreferences("face-policy", Context.MODE_PRIVATE))
        patrolStore = PatrolSessionStore.create(app)
        roundStarts = PendingRoundStarts(File(app.filesDir, "patrol-pending-starts"))
        routeStore = SiteRoundsStore(File(app.filesDir, "patrol-route"))
        siteRounds = SiteRoundsStore(File(app.filesDir, "site-rounds"))
        profileApplied = MutableStateFlow(false)

        // Collectors start only after the stores, outboxes and desks above are built, because each
        // launched block and state lambda is handed this and can reach those fields.
        viewModelScope.launch { sessionProfile.collect { onSessionProfile(it) } }
        intoState(DutyLocationFeed.latest) { state, fix -> foldFix(state, fix) }
        // A drained clock-in replay confirms the unconfirmed session it belongs to.
        viewModelScope.launch { PendingClockInDrain.outcomes.collect { onClockInDrained(it) } }
        // The patrol's own checkpoint rows of the signed-in account.
        intoState(
            forAccountAnd(
                { it.patrol?.id },
                emptyList(),
            ) { profile, patrolId ->
                if (patrolId == null) flowOf(emptyList()) else outbox.observe(profile.accountId).map { rows -> rows.filter { it.localPatrolId == patrolId } }
            },
        ) { state, rows -> state.copy(queuedRecords = rows.associateBy { it.clientEventId }) }
        // A drained clock-out for the pending session settles it as if the live call had succeeded.
        viewModelScope.launch { PendingClockOutDrain.closedSessionId.collect { onClockOutDrained(it) } }
        intoQueue(forAccount(flowOf(0)) { outbox.dao.observe(it.accountId).map { rows -> rows.size } }, QueueKind.Checkpoints)
        viewModelScope.launch {
            // The count arrives as any Number and is narrowed to Int; point verdicts are
            // refreshed only after the new count is stored.
            forAccountAnd({ it.patrol?.id }, 0) { profile, patrolId ->
                if (patrolId == null) flowOf(0) else outbox.observe(profile.accountId).map { rows -> rows.count { it.localPatrolId == patrolId } }
            }.collect { count ->
                _state.update { applyQueueTo(it, QueueChange.Observed(QueueKind.Patrol, count.toInt())) }
                refreshPointVerdicts()
            }
        }
        // Locally written porter visits that are still open, listed in the visits queue.
        viewModelScope.launch {
            forAccountAnd({ ownedDuty()?.siteId }, emptyList()) { profile, siteId ->
                if (siteId == null) flowOf(emptyList()) else porterOutbox.dao.observeForSite(profile.accountId, siteId).map { rows -> rows.map { it.toItem() } }
            }.collect { onPorterEvents(it) }
        }
        viewModelScope.launch { DutyLocationFeed.deliveries.collect { handleLocationEvent(it) } }
        // No fix status clears the GPS notice; a status is handed to onGpsFix.
        viewModelScope.launch {
            DutyLocationFeed.status.collect { fix ->
                if (fix == null) _state.update { it.copy(gpsNotice = null) } else onGpsFix(fix)
            }
        }
        // The account's own not-yet-confirmed logbook entries.
        viewModelScope.launch {
            forAccountAnd({ ownedDuty()?.siteId ?: it.site?.id }, emptyList()) { profile, siteId ->
                if (siteId == null) flowOf(emptyList()) else logbookOutbox.dao.observeForSite(profile.accountId, siteId).map { rows -> rows.map { it.toItem() } }
            }.collect { onLogbookEvents(it) }
        }
        intoState(
            forAccount(flowOf(MediaCounts(0, 0))) { mediaOutbox.observeCounts(it.accountId) },
        ) { state, counts -> state.copy(mediaOutboxAttention = counts.unattached + counts.rejected) }
        intoQueue(forAccount(flowOf(0)) { incidentOutbox.dao.observe(it.accountId).map { rows -> rows.size } }, QueueKind.Incidents)
        intoState(
            forAccount(flowOf(emptyList())) { profile ->
                incidentOutbox.observePending().map { items -> items.filter { it.accountId == profile.accountId } }
            },
        ) { state, items -> state.copy(incidentSent = SosStep.incidentSent(state, items)) }
        intoState(
            forAccount(flowOf(emptyList())) { outbox.observe(it.accountId) },
        ) { state, items -> state.copy(queuedRecords = items.filter { it.localPatrolId == state.patrol?.id }.associateBy { it.clientEventId }) }
        // The account's own queued notes.
        viewModelScope.launch {
            forAccount(flowOf(emptyList())) { logbookNotes.dao.observe(it.accountId) }.collect { local ->
                logbookDesk.localNotes = local
                logbookDesk.publish()
            }
        }
        intoState(
            sessionProfile.mapLatest { profile -> profile?.let { storedSiteValue(_state.value.site?.id) } },
        ) { state, phone -> state.copy(centralPhone = phone ?: state.centralPhone) }
        intoQueue(forAccount(flowOf(0)) { porterOutbox.dao.observe(it.accountId).map { rows -> rows.size } }, QueueKind.Visits)
        intoQueue(forAccount(flowOf(0)) { parcelOutbox.delegate.observe(it.accountId).map { rows -> rows.size } }, QueueKind.Parcels)
        // Store the household edits; a confirmed edit newer than the loaded household triggers a reload.
        viewModelScope.launch {
            forAccountAnd({ ownedDuty()?.siteId }, emptyList()) { profile, siteId ->
                if (siteId == null) flowOf(emptyList()) else householdEdits.observe(profile.accountId, siteId)
            }.collect { onHouseholdEdits(it) }
        }
        intoQueue(forAccount(flowOf(0)) { logbookOutbox.dao.observe(it.accountId).map { rows -> rows.count { row -> row.syncState != "CONFIRMED" } } }, QueueKind.Logbook)
        intoQueue(
            forAccount(flowOf(0)) { residentRequestOutbox.delegate.observe(it.accountId).map { rows -> rows.size } },
            QueueKind.ResidentRequests,
        )
        intoQueue(forAccount(flowOf(0)) { threads.observeOutboxCount(it.accountId) }, QueueKind.Messages)
        intoState(
            forAccount(flowOf(emptySet())) { taskOutbox.observePendingInstanceIds(it.accountId) },
        ) { state, ids -> state.copy(pendingTaskInstanceIds = ids) }
        intoQueue(
            forAccount(flowOf(0)) { profile ->
                positionOutbox.observePending(profile.accountId).flowOn(Dispatchers.IO)
            },
            QueueKind.Gps,
        )
        // The account's own queued edits.
        viewModelScope.launch {
            forAccount(flowOf(emptyList())) { logbookEdits.delegate.observe(it.accountId) }.collect { local ->
                logbookDesk.localEdits = local
                logbookDesk.publish()
            }
        }
        // The account's own queued incidents, shown in the logbook.
        viewModelScope.launch {
            forAccount(flowOf(emptyList())) { profile -> queuedIncidents(profile.accountId) }.collect { local ->
                logbookDesk.queuedIncidents = local
                logbookDesk.publish()
            }
        }
        // Local parcel rows that are not confirmed yet, listed in the parcels queue.
        viewModelScope.launch {
            forAccountAnd({ ownedDuty()?.siteId }, emptyList()) { profile, siteId ->
                if (siteId == null) flowOf(emptyList()) else parcelOutbox.delegate.observeForSite(profile.accountId, siteId).map { rows -> rows.map { it.toItem() } }
            }.collect { onParcelEvents(it) }
        }
        // Local resident request rows.
        viewModelScope.launch {
            forAccountAnd({ ownedDuty()?.siteId }, emptyList()) { profile, siteId ->
                if (siteId == null) flowOf(emptyList()) else residentRequestOutbox.delegate.observeForSite(profile.accountId, siteId).map { rows -> rows.map { it.toItem() } }
            }.collect { local ->
                residentDesk.localEvents = local
                residentDesk.publish()
                val desk = residentDesk.state.value
                _state.update { it.copy(residentRequests = desk) }
            }
        }
        // Persist an open round with its route; forget a finished one.
        viewModelScope.launch {
            _state.map { it.patrol to it.route }.distinctUntilChanged().collect { onRoundChanged(it) }
        }
        // The desks' own state flows are folded into this screen's state, so the screen observes a
        // single DutyUiState.
        intoState(logbookDesk.state) { state, desk -> state.copy(logbook = desk) }
        viewModelScope.launch {
            // A changed status message cancels the running expiry and restarts it. Unrelated state
            // updates never restart it.
            _state
                .map { it.statusMessage }
                .distinctUntilChanged()
                .collectLatest { _state.expireTransientStatus(it) }
        }
        intoState(residentDesk.state) { state, desk -> state.copy(residentRequests = desk) }
        intoState(porteria.state) { state, porter -> state.copy(porter = porter) }
        intoState(parcelDesk.state) { state, desk -> state.copy(parcels = desk) }
        intoState(buildingNotices.state) { state, notices -> state.copy(notices = notices) }
        intoState(
            forAccount(flowOf(emptyList())) { residentSos.observe(it.accountId) },
        ) { state, alerts -> state.copy(residentSosAlerts = alerts) }
        intoState(incidentOutbox.observePending()) { state, pending -> SosStep.withPendingIncidents(state, pending) }
        intoState(
            forAccount(flowOf(0)) { sosDetails.db.sosDetailsOutboxDao().observe(it.accountId).map { rows -> rows.size } },
        ) { state, count -> state.copy(sosDetailsPending = count) }
        // The post order's central phone of the owned duty's site.
        viewModelScope.launch {
            _state.map { ownedDuty()?.siteId }.distinctUntilChanged().collect { siteId ->
                if (siteId != null) onPostOrderSite(siteId)
            }
        }
        // The dispatch inbox is polled while a duty's site is owned; leaving it ends the resident-SOS duty.
        viewModelScope.launch {
            val prevSite = kotlin.jvm.internal.Ref.ObjectRef<String?>()
            _state.map { ownedDuty()?.siteId }.distinctUntilChanged().collectLatest { onDutySite(prevSite, it) }
        }
        viewModelScope.launch { observeInboxState() }
        viewModelScope.launch { observePollShifts() }
        viewModelScope.launch { observeSosTarget() }
        viewModelScope.launch { observeScreenVisibleRefresh() }
        // An ask waiting on the supervisor with auto-check on is read until decided or timed out.
        viewModelScope.launch {
            _state.map { (it.overrideAsk as? OverrideAsk.Waiting)?.takeIf { w -> w.autoCheck }?.requestId }
                .distinctUntilChanged().collectLatest { autoCheckOverride(this@DutyViewModel, it) }
        }
        viewModelScope.launch { showLoadAnalytics(this) }
        // The server ended this round: a round still closing settles to Completed.
        viewModelScope.launch { RoundCloses.confirmed.collect { ids -> ids.forEach { onRoundClosed(it) } } }

        // A queued report whose id is not in the set and is gone from the incident outbox is
        // confirmed.
        viewModelScope.launch {
            forAccount(flowOf(null)) { profile ->
                incidentOutbox.observeAbandonedIds(profile.accountId).map { profile.accountId to it }
            }.collect { pair -> if (pair != null) onAbandonedReports(pair) }
        }

        // Callbacks handed to the face-check screen.
        faceActions = FaceActions(
            accept = { face(FaceEvent.Consented(Instant.now())) },
            captured = { proof -> face(FaceEvent.Captured(proof)) },
            failed = { why -> face(FaceEvent.CaptureFailed(why)) },
            back = { face(FaceEvent.Abandoned) },
        )
        onlineIdReader = OnlineIdReader(
            dutySiteId = { ownedDuty()?.siteId ?: _state.value.site?.id },
        )
    }

    fun flushOutbox(showBusy: Boolean = false) {
        viewModelScope.launch {
            if (showBusy) _state.update { it.copy(busy = true) }
            // Failed non-retryable entries are put back in the queue first, so this pass tries
            // them again.
            withContext(Dispatchers.IO) { outbox.requeueFailedNonRetryable() }

            // This is a snapshot taken before any suspension, and the state may change while the
            // start call runs (see the id check below).
            val localPatrol = _state.value.patrol
            val afterMediaOutbox = ownedRoute()
            val ownedDuty = ownedDuty()
            // A run is started only once per patrol: when it has no server run, is not held for a
            // shift, and has a route and an open shift. A start the server already refused is
            // never sent again.
            if (localPatrol != null &&
                localPatrol.serverRunId == null &&
                localPatrol.heldForShiftId == null &&
                afterMediaOutbox != null &&
                ownedDuty is WorkingShift.Open &&
                localPatrol.id !in PatrolStartRules.refusedStarts
            ) {
                when (val started = withContext(Dispatchers.IO) {
                    api.startPatrol(ownedDuty.siteId, afterMediaOutbox.id, ownedDuty.duty.serverSessionId, localPatrol.id, null)
                }) {
                    is ApiResult.Ok -> {
                        val runId = started.value.runId
                        val reconciled = localPatrol.copy(serverRunId = runId)
                        // This runs before the drains below, so queued entries bound here are sent
                        // with this run id in the same pass.
                        outbox.bindRunId(reconciled.id, runId, accountId())
                        // The user may have moved to another patrol while the call was in flight;
                        // in that case the newer patrol is left untouched.
                        if (_state.value.patrol?.id == reconciled.id) {
                            _state.update { it.copy(patrol = reconciled) }
                        }
                        // The server started the run late: the local shift is closed too.
                        if (PatrolStartRules.startedLate(started)) endShiftClosedByServer()
                    }
                    else -> {
                        // The server refused the start because the shift is closed
                        // there: never resend it again.
                        if (PatrolStartRules.shiftClosed(started)) {
                            // Adding the id here makes the start condition above false on every
                            // later flush.
                            PatrolStartRules.refusedStarts += localPatrol.id
                            endShiftClosedByServer()
                        }
                    }
                }
            }

            val correlationId = accountId()
            // Resident SOS entries drain before every other queue.
            flushResidentSos(correlationId)

            val checkpoints = withContext(Dispatchers.IO) { flushPoints(correlationId) }
            // Incident reports queued offline drain here too.
            val incidents = withContext(Dispatchers.IO) { flushInc(correlationId) }
            val timings = withContext(Dispatchers.IO) { sosDetails.flush(api, correlationId) }
            val orderAck = withContext(Dispatchers.IO) { postOrderAckOutbox.flush(api, correlationId) }
            val resolutions = withContext(Dispatchers.IO) { flushTasks(correlationId) }
            val pickups = withContext(Dispatchers.IO) { flushPorter(correlationId) }
            val imports = withContext(Dispatchers.IO) { flushParcels(correlationId) }
            val logbooks = withContext(Dispatchers.IO) { flushLogbook(correlationId) }
            val households = withContext(Dispatchers.IO) { flushResidents(correlationId) }
            // The result of this drain is not used.
            withContext(Dispatchers.IO) { runCatching { threads.flush(api, correlationId) } }
            val evidence = withContext(Dispatchers.IO) { flushMedia(correlationId) }
            val closes = withContext(Dispatchers.IO) { outbox.flushCloses(api, correlationId) }
            // Checkpoint and close results are reported together.
            val scans = CheckpointOutboxRepository.FlushResult(
                checkpoints.attempted + closes.attempted,
                checkpoints.succeeded + closes.succeeded,
                checkpoints.retryableFailures + closes.retryableFailures,
                closes.errors + checkpoints.errors,
            )
            // The post order is reloaded only if a duty is still owned after the drains.
            if (orderAck.succeeded > 0 && ownedDuty() != null) {
                loadCurrentPostOrder()
            }
            if (pickups.succeeded > 0 || imports.succeeded > 0 || households.succeeded > 0) refreshPorter()
            if (logbooks.succeeded > 0) {
                refreshLogbook(this@DutyViewModel)
            }
            if (resolutions.succeeded > 0) {
                refreshTasks()
            }

            val syncedTotal = listOf(
                evidence.succeeded, scans.succeeded, incidents.succeeded,
                timings.succeeded, orderAck.succeeded, resolutions.succeeded,
                pickups.succeeded, imports.succeeded, logbooks.succeeded,
                households.succeeded,
            ).sum()
            val attemptedTotal = listOf(
                evidence.attempted, scans.attempted, incidents.attempted,
                timings.attempted, orderAck.attempted, resolutions.attempted,
                pickups.attempted, imports.attempted, logbooks.attempted,
                households.attempted,
            ).sum()
            val errorTotal = listOf(
                evidence.errors.size, scans.errors.size, incidents.errors.size,
                timings.errors.size, orderAck.errors.size, resolutions.errors.size,
                pickups.errors.size, imports.errors.size, logbooks.errors.size,
                households.errors.size,
            ).sum()
            // The evidence result reports its retryable count through `retryable`, not
            // `retryableFailures`.
            val retryableTotal = listOf(scans, incidents, timings, orderAck, resolutions, pickups, imports, logbooks, households)
                .sumOf { it.retryableFailures } + evidence.retryable
            // Nothing was sent and every failure can be retried: keep the current status.
            val onlyRetryable = syncedTotal == 0 && errorTotal > 0 && errorTotal <= retryableTotal
            _state.update { current ->
                val next = current.copy(busy = current.busy && !showBusy)
                withQueueSettled(
                    next.copy(
                        statusMessage = when {
                            onlyRetryable -> next.statusMessage
                            attemptedTotal == 0 -> next.statusMessage
                            else -> "Cola enviada: $syncedTotal de $attemptedTotal"
                        },
                        errorMessage = if (syncedTotal == 0 && errorTotal > retryableTotal) {
                            "No se pudo enviar la cola: sigue guardada en el teléfono, intenta de nuevo con red."
                        } else null,
                    ),
                )
            }
            // Only checkpoint successes trigger this refresh; close successes do not.
            if (checkpoints.succeeded > 0) refreshPointVerdicts()
            OutboxLogic.enqueue(getApplication<Application>(), apiBase)
        }
    }

    fun applyClockOutReply(pending: DutySession.ClockOutPending, result: ApiResult<*>) {
        // Captured before the update so the follow-up below runs only for a reply to the session
        // still pending, not a stale one.
        val wasPending = _state.value.session == pending
        _state.update { state ->
            if (state.session != pending) {
                state
            } else {
                // A 404 for an already closed session counts as a successful clock-out.
                val closed = when (result) {
                    is ApiResult.Ok -> true
                    is ApiResult.Err -> result.status == 404 &&
                        result.message.contains("session_not_found_or_inactive")
                }
                if (closed) {
                    state.copy(
                        session = DutySession.Idle,
                        closedSessionId = pending.serverSessionId,
                        statusMessage = "Turno cerrado. Ya no compartes tu ubicaci\u00f3n.",
                        errorMessage = null,
                        busy = false,
                    )
                } else {
                    // Only Err reaches here, since Ok always counts as closed. Location sharing
                    // has stopped even though the server did not confirm.
                    state.copy(
                        statusMessage = "Salida sin confirmar. Ya no compartes tu ubicaci\u00f3n.",
                        errorMessage = GuardErrorText.sentence(GuardOp.ClockOut, result as ApiResult.Err),
                        busy = false,
                    )
                }
            }
        }
        // Runs the close-out steps only when this reply actually moved the pending session to
        // Idle.
        if (wasPending && _state.value.closedSessionId == pending.serverSessionId) {
            onClockOutConfirmed(pending)
        }
    }

    fun onClockOutConfirmed(pending: DutySession.ClockOutPending) {
        val account = accountId()
        if (account.isNotBlank()) {
            // A blank account skips clearing, and a failed clear is ignored so the rest of the
            // close-out still runs.
            runCatching { pendingClockOuts.clear(account) }
        }
        val shiftId = closingShiftId
        if (!shiftId.isNullOrBlank()) {
            _state.update { it.withShiftFinished(shiftId) }
        }
        // Reset so a later clock-out does not reuse this shift id.
        closingShiftId = null
        credentials.profile.value?.let { loadSessionSite(it) }
        viewModelScope.launch {
            clockOutConfirmed(pending)
        }
    }

    internal fun applyEnterDutyReply(outcome: PendingClockInDrain.Outcome, site: SessionSite?) {
        val record = outcome.record
        val wasOverrideRequest = record.overrideReason != null
        val answer = outcome.answer
        // Ordinal 1 returns before anything else runs, leaving the flag set, so the next reply
        // goes through this check again. Ordinals 0 and 2 clear the flag and go on to apply the
        // reply.
        if (restoredUnconfirmed) {
            // Ordinal 1 keeps the restored shift unconfirmed; ordinal 2 stops location tracking.
            when (restoredShiftAfter(answer).ordinal) {
                0 -> {}
                1 -> {
                    _state.update {
                        it.copy(
                            busy = false,
                            statusMessage = "Turno retomado en el tel\u00e9fono \u00b7 sin confirmar: sin conexi\u00f3n con el servidor",
                            faceCheckPending = false,
                        )
                    }
                    return
                }
                2 -> DutyLocationService.stop(getApplication())
                else -> throw NoWhenBranchMatchedException()
            }
            // This is reached only after ordinal 0 or 2, never after the early return above.
            restoredUnconfirmed = false
        }
        val idle = DutySession.Idle
        when (answer) {
            is EnterDutyReply.OverridePending -> {
                // Unlike the other non-confirmed replies, this one remembers the clock-in, now
                // carrying the server's request id, so the pending override can be picked up
                // again.
                val pendingRecord = record.asPendingRequest(answer.requestId)
                val overrideReason = pendingRecord.overrideReason ?: ""
                rememberEnterDuty(pendingRecord)
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        statusMessage = null,
                        errorMessage = null,
                        faceCheckPending = false,
                        overrideAsk = OverrideAsk.Waiting(answer.requestId, overrideReason, true),
                    )
                }
            }
            is EnterDutyReply.OverrideRefused -> {
                forgetEnterDuty()
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        statusMessage = null,
                        errorMessage = null,
                        faceCheckPending = false,
                        overrideAsk = OverrideAsk.Rejected(answer.note),
                    )
                }
            }
            is EnterDutyReply.NeedsOverride -> {
                forgetEnterDuty()
                // The override reason and request id are cleared so that accepting the offer
                // builds a fresh request, not a repeat of an earlier one.
                offeredRecord = record.copy(overrideReason = null, overrideRequestId = null)
                offeredFace = FacePayload.None
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        statusMessage = null,
                        errorMessage = null,
                        faceCheckPending = false,
                        overrideAsk = OverrideAsk.Offered(answer.why),
                    )
                }
            }
            is EnterDutyReply.Confirmed -> {
                // Pending clock-outs are cleared only for a non-blank account, and a failure to
                // clear does not stop the clock-in.
                val currentAccountId = accountId()
                if (!currentAccountId.isBlank()) {
                    runCatching { pendingClockOuts.clear(currentAccountId) }
                }
                // If the server sends no clock-in time, the phone's current time is used, here and
                // in the status text.
                val clockInMillis = (answer.clockInAt ?: OffsetDateTime.now()).toInstant().toEpochMilli()
                // The shift end is used only when the assigned shift is the one this record
                // clocked into. Example: a shift ending at 18:00 allows restarts until 19:00
                // (3,600,000 ms). With no match, a clock-in at 08:00 allows them until 08:00 the
                // next day (86,400,000 ms).
                val shiftEndMillis = _state.value.assignedShift
                    ?.takeIf { it.id == record.shiftId }
                    ?.endsAt?.toInstant()?.toEpochMilli()
                // Tracking may be restarted until an hour after the shift ends, or a day after clock-in.
                val restartUntil =
                    if (shiftEndMillis != null) shiftEndMillis + 3_600_000L else clockInMillis + 86_400_000L
                val prefs = getApplication<Application>().getSharedPreferences("duty_location", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString("account_id", record.accountId)
                editor.putString("local_session_id", answer.sessionId)
                editor.putString("site_id", record.siteId)
                editor.putString("api_base", apiBase)
                editor.putLong("restart_until", restartUntil)
                // commit() writes synchronously, so these values are stored before the watchdog,
                // heartbeat and location service below are started.
                editor.commit()
                LocationDuty.running.set(true)
                DutyGpsWatchdog.schedule(getApplication())
                HeartbeatWorker.sendIfChanged(getApplication())
                // The true passed here is replaced at once by what the location service start
                // returns.
                val active = DutySession.Active("shift-" + answer.sessionId, record.siteId, gpsOn = true, serverSessionId = answer.sessionId)
                val tracked = active.copy(
                    gpsOn = DutyLocationService.start(getApplication(), answer.sessionId, apiBase)
                )
                val status = confirmedEnterDutyStatus(answer.clockInAt ?: OffsetDateTime.now(), answer.late)
                _state.update {
                    val patrol = it.patrol?.let { held ->
                        if (held.heldForShiftId == record.shiftId) {
                            held.copy(dutySessionId = answer.sessionId, heldForShiftId = null)
                        } else {
                            held
                        }
                    }
                    it.copy(
                        session = tracked,
                        finishedShiftId = null,
                        busy = false,
                        statusMessage = if (answer.overrideUsed) status + " \u00b7 con permiso del supervisor" else status,
                        errorMessage = null,
                        faceCheckPending = false,
                        patrol = patrol,
                        incidentTypes = IncidentTypes.defaults,
                        incidentTypesLoading = false,
                        incidentTypesFailed = false,
                        porter = PorteriaUiState(),
                        porterError = null,
                        overrideAsk = null,
                    )
                }
                loadCurrentPostOrder()
                loadIncidentTypes(currentAccountId)
                refreshPorter()
                resumeRound(answer.sessionId, record.siteId)
                sendQueued(true)
            }
            is EnterDutyReply.Unconfirmed -> {
                if (wasOverrideRequest) {
                    val reason = record.overrideReason ?: ""
                    _state.update {
                        val requestId = record.overrideRequestId
                        val ask: OverrideAsk =
                            if (requestId != null) OverrideAsk.Waiting(requestId, reason, true)
                            else OverrideAsk.Queued(reason)
                        it.copy(
                            session = idle,
                            busy = false,
                            statusMessage = null,
                            errorMessage = GuardErrorText.sentence(GuardOp.Override, outcome.reply as ApiResult.Err),
                            faceCheckPending = false,
                            overrideAsk = ask,
                        )
                    }
                } else {
                    // The clock-in record is not forgotten here, so the outbox flush can send it
                    // again. Until then the session shows as unconfirmed, not idle.
                    _state.update {
                        it.copy(
                            session = DutySession.ClockInUnconfirmed(record.clientEventId, record.siteId, record.shiftId),
                            busy = false,
                            statusMessage = null,
                            errorMessage = null,
                            faceCheckPending = false,
                            overrideAsk = null,
                        )
                    }
                    // The post order is fetched only when it is neither loaded nor known to be
                    // absent.
                    if (_state.value.postOrder == null && !_state.value.postOrderNone) {
                        loadCurrentPostOrder()
                    }
                    restoreHeldRound(record.shiftId)
                    OutboxFlushWorker.enqueue(getApplication(), apiBase)
                }
            }
            is EnterDutyReply.ShiftFinished -> {
                forgetEnterDuty()
                _state.update {
                    it.withShiftFinished(record.shiftId).copy(
                        session = idle,
                        busy = false,
                        statusMessage = null,
                        errorMessage = null,
                        faceCheckPending = false,
                        overrideAsk = null,
                    )
                }
            }
            is EnterDutyReply.FaceRefused -> {
                forgetEnterDuty()
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        statusMessage = null,
                        errorMessage = null,
                        faceCheckPending = false,
                        overrideAsk = null,
                    )
                }
            }
            is EnterDutyReply.Rejected -> {
                forgetEnterDuty()
                _state.update { it.copy(overrideAsk = null) }
                // A closed entry is reported as status, any other refusal as an error.
                val alreadyClosed = answer.message == "Esa entrada ya se cerr\u00f3."
                _state.update {
                    it.copy(
                        session = idle,
                        busy = false,
                        statusMessage = if (alreadyClosed) answer.message else null,
                        errorMessage = if (!alreadyClosed) answer.message else null,
                        faceCheckPending = false,
                    )
                }
            }
        }
        // This runs for every reply except the early return for a restored shift that is still
        // unconfirmed.
        face(FaceEvent.Replied(answer, record))
        _state.update { it.withoutStrandedHeldRound() }
        refreshHeldUnsent()
        if (site != null) {
            // The fence label is recomputed from the last fix only when a site is given.
            _state.update { it.copy(fenceLabel = updatedFenceLabel(it, it.lastFix)) }
        }
    }

    fun applyFacePolicy(profile: GuardProfile, result: ApiResult<AuthMeResponse>) {
        // Only trust a response that belongs to the signed-in guard account.
        val me = (result as? ApiResult.Ok)?.value
            ?.takeIf { it.role == "guard" }
            ?.takeIf { profile.accountId.isBlank() || (it.userId?.trim() ?: "") == profile.accountId }
            ?: return
        val wire = me.facePolicy
        val policy: FacePolicy = when {
            wire == null -> FacePolicy.Off
            // Any capture mode other than "aligned_crop", including a missing one, counts as
            // outdated.
            wire.capture != "aligned_crop" -> FacePolicy.Outdated
            else -> {
                // A missing or unknown face status maps to None.
                val status = when (me.face?.status) {
                    "active" -> FaceStatus.Active
                    "pending" -> FaceStatus.Pending
                    else -> FaceStatus.None
                }
                FacePolicy.On(wire.secondLook, status)
            }
        }
        val accountId = profile.accountId
        // With no account id the policy is still applied but not cached.
        if (!accountId.isBlank()) {
            // Cached per account as "outdated" or "on:<secondLook 0/1>:<status>"; Off clears the entry.
            val encoded = when (policy) {
                FacePolicy.Off -> null
                FacePolicy.Outdated -> "outdated"
                is FacePolicy.On -> "on:${if (policy.secondLook) 1 else 0}:${policy.status.name}"
            }
            val editor = facePolicies.prefs.edit()
            if (encoded == null) {
                editor.remove(accountId)
            } else {
                editor.putString(accountId, encoded)
            }
            editor.apply()
        }
        face(FaceEvent.Policy(policy))
    }

    fun applySites(profile: GuardProfile, result: ApiResult<AuthMeResponse>): GuardProfile? {
        val me = (result as? ApiResult.Ok)?.value
            ?.takeIf { it.role == "guard" }
            ?.takeIf { profile.accountId.isBlank() || (it.userId?.trim() ?: "") == profile.accountId }
        if (result is ApiResult.Err) {
            // A 401 returns null. Other errors only flag the failed refresh and keep the current
            // profile.
            if (result.status == 401) return null
            _state.update { it.copy(sitesRefreshFailed = true) }
        } else if (me != null) {
            val activeSiteId = _state.value.takeIf { it.session != DutySession.Idle }?.site?.id
            val server = me.siteIds.filter { it.isNotBlank() }.distinct()
            // Keep the site of the running duty even if the server no longer lists it.
            val keep = activeSiteId?.takeIf { !it.isBlank() && it in profile.siteIds && it !in server }
            val siteIds = if (keep != null) server + keep else server
            val accountId = profile.accountId
            // Re-read the stored profile under the lock: if the account changed or signed out
            // while the request ran, nothing is written and null is returned.
            val updated: GuardProfile = synchronized(credentials) {
                val current = credentials._profile.value?.takeIf { it.accountId == accountId }
                when {
                    current == null -> null
                    // An unchanged site list skips the prefs write.
                    current.siteIds == siteIds -> current
                    else -> {
                        val editor = credentials.prefs.edit()
                        editor.putString("site_ids", siteIds.joinToString("\u001f"))
                        editor.apply()
                        current.copy(siteIds = siteIds).also { credentials._profile.value = it }
                    }
                }
            } ?: return null
            _state.update { it.copy(sitesRefreshFailed = false) }
            if (_state.value.sos.last?.centralRefused == true) {
                // The value itself is meaningless; each bump emits a new value, so a refused SOS
                // is read again after every successful refresh.
                readSosCentralNow.update { it + 1 }
            }
            return updated
        }
        return profile
    }

    suspend fun beginCheckpointForm(payload: String, manualEntry: Boolean) {
        val route = ownedRoute()
        val patrol = _state.value.patrol
        if (route == null || patrol == null) {
            _state.update { it.copy(errorMessage = "No hay ronda activa") }
            return
        }
        if (patrol.state != PatrolSessionState.InProgress) {
            _state.update { it.copy(errorMessage = "La ronda no est\u00e1 en curso") }
            return
        }
        val checkpoint = route.findByPayload(payload)
        if (checkpoint == null) {
            _state.update { it.copy(errorMessage = "Punto no reconocido en esta ronda") }
            return
        }
        val id = checkpoint.id
        // Silently ignore a checkpoint that is already done or being marked, so repeated scans
        // cannot complete it twice.
        if (id in patrol.completedCheckpointIds || id == markingCheckpointId) return
        val expected = patrol.nextCheckpoint(route)
        // Order is enforced only while the patrol still reports a next checkpoint.
        if (expected != null && expected.id != id) {
            _state.update { it.copy(errorMessage = "Fuera de orden: esperado ${expected.name}, escaneado ${checkpoint.name}") }
            return
        }
        if (checkpoint.checklist.isNotEmpty()) {
            // Checkpoints with a checklist open the action form instead of completing right away.
            _state.update {
                it.copy(
                    errorMessage = null,
                    pendingActionForm = CheckpointActionFormLogic.fromCheckpoint(checkpoint),
                    pendingCheckpoint = checkpoint,
                    pendingPreferNfc = manualEntry,
                    pendingScan = payload,
                    formPhoto = null,
                )
            }
            return
        }
        // Set before the suspending call so a second scan arriving meanwhile is rejected; the
        // finally block clears it even on failure or cancellation.
        markingCheckpointId = id
        try {
            // Checkpoints without a checklist still send the encoded answers of their empty form.
            val answersJson = CheckpointActionFormLogic.encodeAnswersJson(CheckpointActionFormLogic.fromCheckpoint(checkpoint))
            completeLocalCheckpoint(payload, manualEntry, answersJson, checkpoint, null)
        } finally {
            markingCheckpointId = null
        }
    }

    suspend fun beginPatrol(siteId: String, route: PatrolRoute) {
        // No active shift, or a shift at another site, ends the attempt silently apart from
        // clearing the offsite warning.
        val shift = ownedDuty()?.takeIf { it.siteId == siteId }
        if (shift == null) {
            _state.update { it.copy(offsiteWarning = false) }
            return
        }
        val contentResolver = getApplication<Application>().contentResolver
        val nowMs = System.currentTimeMillis()
        // Fall back to the monotonic nano clock where elapsedRealtime isn't available.
        val elapsedMs = try {
            SystemClock.elapsedRealtime()
        } catch (e: RuntimeException) {
            System.nanoTime() / 1_000_000L
        }
        // Pairs wall time with a boot counter and time since boot; the counter reads as 0 where
        // the setting is absent.
        val clock = CapturedTime(nowMs, Settings.Global.getInt(contentResolver, "boot_count", 0), elapsedMs)
        // Only an open shift has a server session id; a pending clock-in leaves it null.
        val serverSessionId = (shift as? WorkingShift.Open)?.duty?.serverSessionId
        val minted: PatrolStartResult = if (route.checkpoints.isEmpty()) {
            PatrolStartResult.Err("Esta ronda no tiene puntos.")
        } else {
            // Two random 64-bit values as unsigned hex without zero padding, so each part runs 1
            // to 16 digits, e.g. "patrol-1f-a03c".
            val patrolId = "patrol-${Random.nextLong().toULong().toString(16)}-${Random.nextLong().toULong().toString(16)}"
            PatrolStartResult.Ok(
                PatrolSession(
                    patrolId,
                    route.id,
                    route.siteId,
                    serverSessionId,
                    null,
                    PatrolSessionState.InProgress,
                    emptySet(),
                    emptySet(),
                    nowMs,
                    null,
                    null,
                    0,
                )
            )
        }
        if (minted is PatrolStartResult.Err) {
            _state.update { it.copy(actionMessage = "Esta ronda no tiene puntos.", offsiteWarning = false) }
            return
        }
        // The cast cannot fail because the Err case returned just above.
        val session = (minted as PatrolStartResult.Ok).session

        // Only an unconfirmed clock-in carries a local shift id to stamp on the run.
        val localShiftId = (shift as? WorkingShift.Pending)?.clockIn?.shiftId
        // A var, because the server run id is added only after a successful start.
        var stamped = session.copy(heldForShiftId = localShiftId)

        val outcome: ApiResult<PatrolStartResultDto> = when (shift) {
            is WorkingShift.Open -> withContext(Dispatchers.IO) {
                api.startPatrol(route.siteId, route.id, shift.duty.serverSessionId, stamped.id, clock.claim(contentResolver))
            }
            // Clocked in on the phone alone: there is no server to ask.
            is WorkingShift.Pending -> ApiResult.Err(-1, "clock_in_pending")
        }
        // The shift may have changed while the request was in flight.
        if (ownedDuty()?.siteId != siteId) return
        // A closed shift takes priority over the outcome, so no patrol is shown.
        if (PatrolStartRules.shiftClosed(outcome)) {
            _state.update { it.copy(offsiteWarning = false) }
            endShiftClosedByServer()
            return
        }

        when (outcome) {
            is ApiResult.Ok -> {
                stamped = stamped.copy(serverRunId = outcome.value.runId)
                // The outbox links the local patrol id to the server run under this account, so
                // queued scans are sent against that run.
                outbox.bindRunId(stamped.id, outcome.value.runId, accountId())
                // Even with the run bound, a late start ends the shift instead of opening the
                // patrol.
                if (PatrolStartRules.startedLate(outcome)) {
                    _state.update { it.copy(offsiteWarning = false) }
                    endShiftClosedByServer()
                } else {
                    _state.update {
                        it.copy(
                            reviewWarning = null,
                            actionMessage = null,
                            offsiteWarning = false,
                            route = route,
                            patrol = stamped,
                            queue = it.queue.reduce(QueueChange.PatrolReset),
                            patrolInProgress = true,
                        )
                    }
                    // The flush is queued only here; the error path starts the patrol locally
                    // without one.
                    OutboxFlushWorker.enqueue(getApplication(), apiBase)
                }
            }
            is ApiResult.Err -> {
                // On any error the patrol still starts on the phone, with a warning instead of a
                // block.
                val pending = shift is WorkingShift.Pending
                _state.update {
                    it.copy(
                        reviewWarning = if (pending) {
                            "Ronda iniciada en el teléfono · se envía cuando se confirme tu entrada"
                        } else {
                            "Ronda iniciada sin confirmación del servidor"
                        },
                        actionMessage = if (pending) {
                            // For a pending shift the error was made locally, so there is no
                            // server failure to report.
                            null
                        } else {
                            GuardErrorText.sentence(GuardOp.PatrolStart, outcome.status, outcome.message)
                        },
                        offsiteWarning = false,
                        route = route,
                        patrol = stamped,
                        queue = it.queue.reduce(QueueChange.PatrolReset),
                        patrolInProgress = true,
                    )
                }
            }
        }
    }

    // Loads the DAR for a closed session; the result is dropped if another session was closed meanwhile.
    suspend fun fetchDarInternal(sessionId: String) {
        val remote = withContext(Dispatchers.IO) { remoteDar(sessionId) }
        if (_state.value.closedSessionId == sessionId) {
            _state.update { st ->
                when (remote) {
                    is ApiResult.Ok -> st.copy(lastDar = remote.value, darError = null)
                    is ApiResult.Err -> st.copy(
                        darError = GuardErrorText.sentence(GuardOp.Dar, remote.status, remote.message),
                    )
                }
            }
        }
    }

    // Re-attaches a patrol round restored from disk to the current duty, retrying the route list until it resolves.
    suspend fun followResumedRound(saved: PatrolSession, dutySessionId: String, siteId: String) {
        val accountId = accountId()
        // A round restored mid-close has its close queued again and a flush scheduled. The flag
        // records whether points were left unvisited.
        if (saved.state == PatrolSessionState.Closing) {
            // Falls back to now when no completion time was saved.
            val closedAt = saved.completedAtEpochMs ?: System.currentTimeMillis()
            outbox.enqueueClose(saved.id, saved.serverRunId, accountId, closedAt, saved.pointsLeftAtClose > 0)
            OutboxFlushWorker.enqueue(getApplication(), apiBase)
        }
        while (true) {
            if (!coroutineContext.isActive) return
            // The duty is checked before and after the network call because the shift can close or
            // change while the call runs. A round from another duty must not be touched.
            if ((ownedDuty() as? WorkingShift.Open)?.duty?.serverSessionId != dutySessionId) return
            val loaded = withContext(Dispatchers.IO) { api.listSiteRoutes(siteId) }
            if ((ownedDuty() as? WorkingShift.Open)?.duty?.serverSessionId != dutySessionId) return

            val fresh = (loaded as? ApiResult.Ok)?.value
            val current = _state.value.route
            val step = when {
                // Order matters. A fresh list settles the outcome either way, so a route held in
                // memory counts only when the fetch failed.
                fresh != null && SosStep.routeMatching(saved, fresh) != null -> RouteListStep.UseFresh
                // The server answered but no route matches this round, so the round is dropped
                // rather than retried.
                fresh != null -> RouteListStep.GiveUp
                current != null && current.id == saved.routeId && current.checkpoints.isNotEmpty() ->
                    RouteListStep.KeepDisk
                else -> RouteListStep.Retry
            }
            when (step) {
                RouteListStep.UseFresh -> {
                    // fresh is non-null on this branch; orEmpty only satisfies the type.
                    val route = SosStep.routeMatching(saved, fresh.orEmpty()) ?: return
                    _state.update { st ->
                        if (st.patrol?.id == saved.id) {
                            st.copy(
                                statusMessage = if (st.route == null) "Ronda retomada: " + route.name else st.statusMessage,
                                route = route,
                                patrol = st.patrol ?: saved,
                            )
                        } else {
                            st
                        }
                    }
                    refreshPointVerdicts()
                    return
                }
                RouteListStep.KeepDisk -> {
                    refreshPointVerdicts()
                    return
                }
                RouteListStep.GiveUp -> {
                    // The saved round is erased only while it is still the active one.
                    if (_state.value.patrol?.id != saved.id) return
                    withContext(Dispatchers.IO) { forgetRound(accountId) }
                    _state.update { st ->
                        if (st.patrol?.id == saved.id) {
                            st.copy(statusMessage = "Ronda no disponible", route = null, patrol = null)
                        } else {
                            st
                        }
                    }
                    return
                }
                // Failed fetches retry every 15 s until the duty changes or the coroutine is
                // cancelled.
                RouteListStep.Retry -> delay(15_000L)
            }
        }
    }

    /** Polls the guard's own shifts while off duty and idle, and reloads the session site
     *  when the answer or a due shift calls for it. */
    suspend fun pollShifts() {
        // The profile is taken before the call so stillSignedIn can compare against it afterwards.
        val prof = credentials.profile.value ?: return
        val current = _state.value
        if (current.phase != ShiftPhase.OffDuty || current.busy || current.siteLoading) return
        val result = withContext(Dispatchers.IO) { pollShiftsRemote() }
        if (result !is ApiResult.Ok<*>) return
        if (!stillSignedIn(prof)) return
        // Skipped when the situation changed while the poll ran.
        val now = _state.value
        // The state is checked again because it may have changed while the request ran on the IO
        // dispatcher.
        if (now.phase != ShiftPhase.OffDuty || now.busy || now.siteLoading) return

        // Reload when the shifts were not read from the server, the answer changed,
        // or a shift is due to enter while none is assigned.
        val force = now.shiftsRead != ShiftsRead.Server ||
            result.value != lastShiftsAnswer ||
            (now.assignedShift == null &&
                AssignedShiftRules.toEnter(
                    now.myShifts, OffsetDateTime.now(), now.finishedShiftIds,
                ) != null)
        if (force) loadSessionSite(prof)
    }

    /** Builds a durable outbox row for a fresh photo and stores it.
     *  Throws when no account is given or the photo file is missing. */
    internal suspend fun queuePhoto(photo: CapturedPhoto, incidentClientEventId: String, siteId: String, accountId: String) {
        // Falls back to the photo's own bytes when the encoder reported no size.
        val fileSize = if (photo.sizeBytes > 0L) {
            // A size of zero or less makes the whole file be read into memory just to measure it.
            photo.sizeBytes
        } else {
            PhotoStore(getApplication<Application>()).read(photo).size.toLong()
        }
        val item = MediaOutboxEntity(
            clientMediaId = UUID.randomUUID().toString(),
            accountId = accountId,
            incidentClientEventId = incidentClientEventId,
            localFilePath = photo.path,
            capturedAtEpochMs = photo.capturedTimeEpochMs,
            sha256 = photo.sha256,
            sizeBytes = fileSize,
            createdAtEpochMs = System.currentTimeMillis(),
            siteId = siteId,
        )
        // These checks run before the insert, so a failing one stores nothing and the exception
        // reaches the caller.
        require(accountId.isNotBlank()) { "media outbox rows require an account" }
        require(File(photo.path).isFile) { "media file does not exist" }
        mediaOutbox.enqueue(item)
    }

    /** Reads the reviewer's verdict on the pending override request and moves the
     *  override state accordingly. A request that is no longer known ends the attempt
     *  with a notice. */
    suspend fun readOverrideDecision() {
        // This does nothing unless a request is waiting.
        val pending = (_state.value.overrideAsk as? OverrideAsk.Waiting) ?: return
        val prof = credentials.profile.value
        val outcome = withContext(Dispatchers.IO) { getOverrideDecision(pending) }
        // A sign-out or account change during the call discards the reply.
        if (!stillSignedIn(prof)) return

        // A newer request id would mean a different, fresher process; only
        // this one's answer may influence the screen.
        val current = _state.value.overrideAsk as? OverrideAsk.Waiting ?: return
        // The answer is discarded when a different request id is now waiting.
        if (current.requestId != pending.requestId) return

        val next = when (outcome) {
            is ApiResult.Ok -> {
                val dto = outcome.value
                when (dto.status) {
                    "pending" -> pending
                    "rejected" -> OverrideAsk.Rejected(dto.reviewNote ?: "")
                    "approved" -> {
                        val note = (dto.reviewNote ?: "").trim()
                        // The kind is split on underscores, so "face_match" yields ["face",
                        // "match"] and counts as a face override. "faceid" does not.
                        val kindTerms = (dto.kind ?: "").split('_')
                        val isFace = "face" in kindTerms
                        OverrideAsk.Approved(
                            requestId = pending.requestId,
                            note = note,
                            waivesFace = isFace,
                        )
                    }
                    // Unknown status: the request no longer counts as valid.
                    else -> null
                }
            }
            is ApiResult.Err ->
                // 404: the request is gone. Any other error keeps the guard waiting.
                if (outcome.status == 404) {
                    null
                } else {
                    pending
                }
        }
        // "pending" and non-404 errors return the same pending instance, so the state is not
        // written at all.
        if (next != pending) {
            when (next) {
                null -> {
                    // The attempt to enter duty ends; the notice tells the guard how to retry.
                    forgetEnterDuty()
                    _state.update {
                        it.copy(
                            notice = "Tu solicitud ya no es válida. Toca «Empezar turno» para intentarlo otra vez.",
                            overrideAsk = null,
                        )
                    }
                }
                is OverrideAsk.Rejected -> {
                    // A rejection also drops the enter-duty attempt, but the Rejected state stays
                    // for display and any old notice is cleared.
                    forgetEnterDuty()
                    _state.update { it.copy(notice = null, overrideAsk = next) }
                }
                else -> _state.update { it.copy(notice = null, overrideAsk = next) }
            }
        }
    }

    /** Reads whether central acknowledged or closed the last delivered SOS. A lasting
     *  error (not a timeout, rate limit, server or transport failure) marks the central
     *  status as unreadable. */
    suspend fun readSosCentral() {
        val sent = _state.value.sos.last
        // Only a delivered SOS that central has not closed is polled. Once closed, polling stops.
        val id = if (sent != null &&
            (sent.delivery == SosDelivery.Received || sent.delivery == SosDelivery.DeliveredFromQueue) &&
            sent.central?.closed == null
        ) {
            sent.serverId
        } else {
            null
        }
        if (id == null) return
        val prof = credentials.profile.value
        val reply = withContext(Dispatchers.IO) { getSosCentral(id) }
        if (!stillSignedIn(prof)) return

        _state.update { current ->
            val sos = when (reply) {
                is ApiResult.Ok -> {
                    val answer = reply.value
                    val last = current.sos.last
                    // The reply is applied only if the current SOS still has the incidentId the
                    // server answered for. A replaced or id-less SOS drops the reply.
                    if (last != null && last.serverId != null && last.serverId == answer.incidentId) {
                        // A missing stamp falls back to the earlier value, so a later reply never
                        // clears an acknowledgement or closing once seen.
                        val acknowledged = stamp(answer.acknowledgedBy, answer.acknowledgedAt)
                            ?: last.central?.acknowledged
                        val closed = stamp(answer.closedBy, answer.closedAt)
                            ?: last.central?.closed
                        current.sos.copy(
                            last = last.copy(central = SosCentral(acknowledged, closed), centralRefused = false),
                        )
                    } else {
                        current.sos
                    }
                }
                is ApiResult.Err -> {
                    val status = reply.status
                    val last = current.sos.last
                    // Only lasting errors mark the status unreadable. 401, -1 (transport), 408,
                    // 429 and any 5xx leave the SOS as it was, and so does a change of SOS during
                    // the call.
                    if (last != null && last.serverId == id && status != 401 && status != -1 &&
                        status != 408 && status != 429 && status !in 500..599
                    ) {
                        current.sos.copy(last = last.copy(centralRefused = true))
                    } else {
                        current.sos
                    }
                }
            }
            current.copy(sos = sos)
        }
    }

    suspend fun saveSiteRounds(profile: GuardProfile, siteId: String) {
        // Both reads run side by side.
        val (rounds, checkpoints) = coroutineScope {
            val rounds = async { api.listSiteRoutes(siteId) }
            val checkpoints = async { api.getCurrentPostOrder(siteId) }
            rounds.await() to checkpoints.await()
        }
        // The guard may have signed out while the reads were running.
        if (stillSignedIn(profile)) {
            withContext(Dispatchers.IO) {
                saveSiteRoundsResults(rounds, checkpoints, siteId, profile)
            }
        }
    }

    suspend fun startGpsMark(checkpoint: Checkpoint, plan: GpsMarkPlan, markId: String) {
        if (checkpoint.checklist.isEmpty()) {
            // With no checklist, the mark is queued at once with a fixed ok payload.
            queueGpsMark(checkpoint, plan, markId, "{\"ok\":true}")
        } else {
            // A checklist has to be filled in first; the mark waits for the form.
            _state.update {
                it.copy(
                    errorMessage = null,
                    pendingActionForm = CheckpointActionFormLogic.fromCheckpoint(checkpoint),
                    pendingCheckpoint = checkpoint,
                    actionSaving = false,
                    actionError = null,
                    pendingGpsMark = PendingGpsMark(plan, markId),
                )
            }
        }
    }

    /**
     * Queues [draft] in the incident outbox under [kind]'s endpoint ("sos" or "incident"); [visible]
     * false marks a report queued behind a live call rather than one the guard wrote.
     */
    suspend fun enqueueIncident(
        draft: IncidentDraft,
        kind: String,
        accountId: String,
        visible: Boolean,
    ): Boolean = incidentOutbox.enqueue(
        IncidentOutboxEntity(
            clientEventId = draft.localId,
            endpointKind = kind,
            siteId = draft.siteId,
            title = draft.title,
            notes = draft.notes,
            dutySessionId = draft.dutySessionId,
            severity = draft.severityWire(),
            kind = draft.kind.name.lowercase(),
            lat = draft.lat,
            lng = draft.lng,
            nfcOrQrPayload = draft.nfcOrQrPayload,
            photoUrl = null,
            photoBase64 = null,
            photoAttached = draft.photoAttached,
            createdAtEpochMs = draft.createdAtEpochMs,
            localEvidencePath = draft.photo?.path,
            accountId = accountId,
            sosConfirmed = kind == "sos",
            syncState = "PENDING",
            attempts = 0,
            lastError = null,
            typeKey = draft.typeKey,
        ),
    )

    /**
     * Gives an empty string when nobody is signed in.
     */
    fun accountId(): String = credentials.profile.value?.accountId ?: ""

    fun beginEnterDuty() {
        val current = _state.value
        // Taps are ignored while a clock-in waits for confirmation.
        if (current.session is DutySession.ClockInUnconfirmed) return
        if (!current.canBeginEnterDuty(OffsetDateTime.now())) {
            // The missing-shift error shows only when idle, not busy and without a shift. Any
            // other refusal returns silently.
            if (current.assignedShift == null && current.session is DutySession.Idle && !current.busy) {
                _state.update { it.copy(errorMessage = it.noShiftError()) }
            }
            return
        }
        when (val gate = current.credentialCard?.clockInGate()) {
            is CredentialClockInGate.Blocked -> _state.update { it.copy(errorMessage = gate.message) }
            // A missing credential card does not block clock-in.
            CredentialClockInGate.Allowed, null -> {
                _state.update { fixRequested(SosStep.dropSettledAsk(it)) }
                // Face capture is waived only by an approved override that has waivesFace set.
                face(FaceEvent.Tapped((current.overrideAsk as? OverrideAsk.Approved)?.waivesFace == true))
            }
        }
    }

    /**
     * "Pedir permiso" before the shift's window opens: the fix and face step of a clock-in, whose
     * refusal offers the override ask. A blocked credential goes to the clock-in's own refusal.
     */
    fun askEarly() {
        val current = _state.value
        if (!canAskEarly(current, OffsetDateTime.now())) return
        // With no credential card the gate is null, and the ask goes on as not blocked.
        if (current.credentialCard?.clockInGate() is CredentialClockInGate.Blocked) return beginEnterDuty()
        _state.update { fixRequested(SosStep.dropSettledAsk(it)) }
        face(FaceEvent.Tapped(false))
    }

    fun closeShift(pending: DutySession.ClockOutPending) {
        // Only an active session can be closed.
        if (state.value.session !is DutySession.Active) return
        // A failed or blank read of the enter-duty record falls back to the assigned shift id, so
        // closing never stops on that read.
        val shiftId = runCatching { enterDutyEvents.read(accountId())?.shiftId }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: state.value.assignedShift?.id
        closingShiftId = shiftId

        // Location sharing stops fully only once the clock-out is remembered. Otherwise the
        // service stops in a way that keeps the shift, and the enter-duty record is not forgotten.
        val remembered = rememberClockOut(pending)
        if (remembered) {
            DutyLocationService.stop(getApplication<Application>())
            forgetEnterDuty()
        } else {
            DutyLocationService.stopKeepingShift(getApplication<Application>())
        }

        _state.update { it.copy(patrol = null) }
        // A failed patrol-store clear does not stop the close.
        runCatching { patrolStore.clear(accountId()) }
        disarmSos()
        _state.update {
            it.copy(sos = it.sos.copy(step = SosStep.Ready))
        }
        if (remembered) {
            _state.update {
                // The session stays busy as ClockOutPending until sendClockOut reports back.
                it.withoutDutyWork().copy(
                    session = pending,
                    assignedShift = null,
                    statusMessage = "Salida sin confirmar. Ya no compartes tu ubicaci\u00f3n.",
                    errorMessage = null,
                    busy = true,
                )
            }
            sendClockOut(pending)
        } else {
            _state.update { it.clockOutSaveFailed(pending) }
        }
        // The owner is captured now, so the background clear acts on this account even if the
        // profile changes before it runs.
        val owner = accountId()
        viewModelScope.launch(Dispatchers.IO) {
            enterDutyEvents.clear(owner)
        }
    }

    /** Clears the notifications of resident SOS alerts the central has closed and reports it. */
    fun closedResidentSos(closed: List<ResidentSosAlert>) {
        closed.forEach { alert ->
            val manager = getApplication<Application>().getSystemService(NotificationManager::class.java)
            // This cancels only a notification whose id is the hash of this same "resident-sos:"
            // key.
            manager?.cancel("resident-sos:${alert.dispatchId}".hashCode())
        }
        if (closed.isNotEmpty()) _state.update {
            it.copy(statusMessage = when (closed.size) {
                0 -> null
                1 -> closed.single().let { close ->
                    "SOS de residente \u00b7 ${close.place}: la central lo cerr\u00f3."
                }
                else -> "La central cerr\u00f3 ${closed.size} SOS de residentes."
            } ?: it.statusMessage)
        }
    }

    /**
     * Completes a checkpoint on the live patrol locally and queues it for the
     * backend. When [viaNfc] is true the card uid is recorded instead of the
     * QR payload.
     */
    internal suspend fun completeLocalCheckpoint(
        scanned: String,
        viaNfc: Boolean,
        answersJson: String?,
        resolvedCheckpoint: Checkpoint?,
        capturedPhoto: CapturedPhoto?,
    ) {
        val route = ownedRoute()
        val session = _state.value.patrol
        if (route == null || session == null) {
            _state.update { it.copy(errorMessage = "No hay ronda activa") }
            // No outbox item will reference the captured photo, so it is discarded.
            capturedPhoto?.let { discardIncidentPhoto(it) }
            return
        }
        // Prefer the resolved checkpoint's id; otherwise use the scanned text.
        val checkpointId = resolvedCheckpoint?.id ?: scanned
        val result = CheckpointCompletion.completeCheckpoint(
            session,
            route,
            checkpointId,
            System.currentTimeMillis(),
        )
        // A rejected completion shows its reason and queues nothing.
        if (result is CheckpointCompleteResult.Err) {
            _state.update { it.copy(errorMessage = result.reason) }
            capturedPhoto?.let { discardIncidentPhoto(it) }
            return
        }
        // Anything other than Err is expected to be Ok here; the cast throws otherwise.
        val ok = result as CheckpointCompleteResult.Ok
        // Location fix from the last two minutes, else null.
        val newest = DutyLocationFeed.newest
        // 120_000_000_000 ns is 120 s on the boot-time clock, which wall-clock changes do not
        // shift, so the fix's age is measured against the same clock as the feed.
        val location = DutyLocationFeed.recent(
            SystemClock.elapsedRealtimeNanos(),
            120_000_000_000L,
        )
        val item = CheckpointOutboxItem(
            clientEventId = UUID.randomUUID().toString(),
            runId = ok.session.serverRunId,
            localPatrolId = ok.session.id,
            checkpointId = ok.checkpoint.id,
            // A QR scan keeps the scanned payload only when it signs for this
            // checkpoint; otherwise the checkpoint's own payload is used.
            qrPayload = if (viaNfc) null else scanned.trim()
                .takeIf {
                    // The payload is trimmed before the check, so surrounding whitespace from the
                    // scanner does not stop a match.
                    CheckpointQr.signedCheckpointId(it) == ok.checkpoint.id
                } ?: ok.checkpoint.qrPayload,
            nfcUid = if (viaNfc) {
                ok.checkpoint.nfcUid ?: scanned
            } else {
                null
            },
            lat = location?.latitude,
            lng = location?.longitude,
            answersJson = answersJson,
            createdAtEpochMs = System.currentTimeMillis(),
            accountId = accountId(),
        ).let { candidate ->
            if (viaNfc && candidate.nfcUid == null) {
                candidate.copy(nfcUid = ok.checkpoint.nfcUid ?: scanned)
            } else {
                candidate
            }
        }
        // No photo counts as persisted, so the warning below appears only when a captured photo
        // failed to save; the checkpoint is queued either way.
        val photoPersisted = capturedPhoto?.let { photo ->
            withContext(Dispatchers.IO) {
                completeLocalCheckpointPhotoSaved(this@DutyViewModel, photo, item, route)
            }
        } ?: true
        val warning = if (capturedPhoto != null && !photoPersisted) {
            "La foto no se pudo guardar; el punto se registró sin foto."
        } else {
            null
        }
        // Queues with the session returned by the completion rather than the one read before the
        // scan.
        persistQueuedCheckpoint(
            ok.session,
            route,
            item,
            warning,
        )
    }

    /** Marks the in-progress patrol run as closing and finishes it in the background. */
    fun completePatrolRun() {
        _state.update { it.copy(closeWithPointsLeft = null) }
        val session = _state.value.patrol
            ?.takeIf { it.state == PatrolSessionState.InProgress }
            ?: return
        val route = ownedRoute() ?: return
        val closing = if (session.state == PatrolSessionState.InProgress) {
            session.copy(
                state = PatrolSessionState.Closing,
                completedAtEpochMs = System.currentTimeMillis(),
                pointsLeftAtClose = session.pointsLeft(route),
            )
        } else {
            session
        }
        viewModelScope.launch {
            com.ralbedor.guard.n1.ui.completePatrolRun(this@DutyViewModel, closing)
        }
    }

    /**
     * Re-announces the active shift after a restore while it is still unconfirmed.
     * No-op when the flag is clear, the screen is busy or no shift is active.
     */
    suspend fun confirmRestoredShift() {
        if (!restoredUnconfirmed || _state.value.busy) return
        if (_state.value.session !is DutySession.Active) return
        val record = withContext(Dispatchers.IO) {
            confirmRestoredShiftRecord(this@DutyViewModel)
        }
        // A record carrying an overrideReason is not re-announced.
        if (record?.overrideReason == null && record != null) {
            postEnterDuty(record)
        }
    }

    /** Runs the pilot count for [note] on the IO dispatcher. */
    fun countForPilot(note: String) {
        val application: Application = getApplication()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { PhoneCounters.add(application, note) }
        }
    }

    /** Cancels the SOS countdown and clears the armed confirmation. */
    fun disarmSos() {
        // Cancel before clearing the fields so a pending expiry cannot fire against a disarmed
        // SOS.
        sosExpireJob?.cancel()
        sosExpireJob = null
        sosConfirmationGate.clear()
        armedSos = null
    }

    internal fun discardIncidentPhoto(photo: CapturedPhoto) {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed delete is ignored, so discarding never throws, and the file may stay on disk.
            runCatching { PhotoStore(getApplication<Application>()).delete(photo.path) }
        }
    }

    /** Queues a household correction for the current shift; returns its id, or null when off duty. */
    suspend fun editHousehold(change: HouseholdChange): String? {
        // Off duty, nothing is queued and null is returned.
        val session = requireDuty("corregir un depto") ?: return null
        val id = UUID.randomUUID().toString()
        // A new edit starts at the Local sync stage with its last two fields empty.
        val edit = HouseholdEdit(
            id,
            session.siteId,
            change.unitId,
            change.op,
            change.itemRef,
            change.fields,
            change.previous,
            System.currentTimeMillis(),
            PorterSyncStage.Local,
            null,
            null,
        )
        withContext(Dispatchers.IO) {
            // The edit is queued under the account active when this runs.
            householdEdits.queue(accountId(), edit)
        }
        // Runs only after the IO write has returned, so this send can already pick up the new
        // edit.
        sendQueued(false)
        return id
    }

    /**
     * Leaves duty after the server closed the shift: stops the duty services,
     * clears the local shift state and shows a notice.
     */
    fun endShiftClosedByServer() {
        // Only an active shift is ended, so repeated server notices after the first do nothing.
        if (_state.value.session !is DutySession.Active) return
        val wasActive = DutyLocationService.runningNow
        DutyLocationService.stop(getApplication<Application>())
        // Read here, before forgetEnterDuty runs, rather than inside the background block.
        val owner = accountId()
        viewModelScope.launch(Dispatchers.IO) {
            endShiftClosedByServerBlock(owner)
        }
        forgetEnterDuty()
        restoredUnconfirmed = false
        // Stops any running SOS countdown so it cannot outlive the shift.
        disarmSos()
        _state.update {
            it.copy(
                session = DutySession.Idle,
                notice = "Esa entrada ya se cerró.",
                errorMessage = null,
                sos = it.sos.copy(step = SosStep.Ready),
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            endShiftClosedByServerBlock3()
        }
        viewModelScope.launch(Dispatchers.IO) {
            endShiftClosedByServerBlock4()
        }
    }

    suspend fun flushResidentSos(accountId: String) {
        val flush: ResidentSosFlush = withContext(Dispatchers.IO) {
            flushResidentSosFlush(accountId)
        } ?: return
        closedResidentSos(flush.closed)
        val result = flush.result
        // Anything left unsent is handed to the background outbox worker.
        if (result.attempted > result.succeeded) {
            OutboxFlushWorker.enqueue(getApplication(), apiBase)
        }
    }

    /** Follows the signed-in profile: [empty] while nobody is signed in, else what [load] gives. */
    fun <T> forAccount(empty: Flow<T>, load: (GuardProfile) -> Flow<T>): Flow<T> =
        sessionProfile.flatMapLatest { profile -> if (profile == null) empty else load(profile) }

    /** Like [forAccount], but also restarts whenever the part of the state picked by [select] changes. */
    fun <K, T> forAccountAnd(
        select: (DutyUiState) -> K,
        empty: T,
        load: (GuardProfile, K) -> Flow<T>,
    ): Flow<T> {
        // distinctUntilChanged keeps unrelated state updates from restarting the load; only a new
        // key or profile does.
        val keys = _state.map { select(it) }.distinctUntilChanged()
        // flatMapLatest cancels the running load whenever the profile id or the key changes.
        return combine(sessionProfile, keys) { profile, key -> profile to key }
            .flatMapLatest { (profile, key) -> if (profile == null) flowOf(empty) else load(profile, key) }
    }

    /** Forgets the pending enter-duty event of this account together with its face attachments. */
    fun forgetEnterDuty() {
        val actsFor = accountId()
        if (actsFor.isBlank()) return
        // A failed read still lets the event file be deleted below.
        runCatching {
            enterDutyEvents.read(actsFor)?.let { faceAttachments.clear(actsFor, it.clientEventId) }
        }
        runCatching { if (actsFor.isNotBlank()) enterDutyEvents.fileFor(actsFor).delete() }
    }

    /** Forgets the recorded round and its route, unless the round is held for a shift. */
    fun forgetRound(accountId: String) {
        val recorded = runCatching { patrolStore.read(accountId) }.getOrNull()
        // A round held for a shift keeps both the round and its route.
        if (recorded?.heldForShiftId != null) return
        // Each removal is guarded separately, so a failed clear still deletes the route file.
        runCatching { patrolStore.clear(accountId) }
        runCatching { if (accountId.isNotBlank()) routeStore.fileFor(accountId).delete() }
    }

    fun intoQueue(flow: Flow<Int>, kind: QueueKind) {
        viewModelScope.launch { flow.collect { count -> _state.update { applyQueueTo(it, QueueChange.Observed(kind, count)) } } }
    }

    fun <T> intoState(
        flow: Flow<T>,
        mutate: (DutyUiState, T) -> DutyUiState,
    ) {
        viewModelScope.launch { flow.collect { input -> _state.update { mutate(it, input) } } }
    }

    /** Asks for the server run of the round [patrolId] and stores it on that round if it has none yet. */
    suspend fun learnServerRun(patrolId: String): String? {
        val account = accountId()
        val runId = withContext(Dispatchers.IO) {
            runCatching { (api.patrolRun(patrolId) as? ApiResult.Ok)?.value?.runId }.getOrNull()
        } ?: return null
        // The run id is set only if the same round is still loaded and has none, so a round
        // switched meanwhile or an existing id is left alone.
        _state.update { state ->
            val patrol = state.patrol?.takeIf { it.id == patrolId && it.serverRunId == null }
            if (patrol != null) state.copy(patrol = patrol.copy(serverRunId = runId)) else state
        }
        // The id is returned even when the state was not updated.
        return runId
    }

    internal fun onFixFailed(failure: FixFailure) {
        _state.update { state ->
            if (!state.locating) state else {
                val failed = state.copy(
                    locating = false,
                    locationNotice = failure.sentence,
                    locationServicesOn = state.locationServicesOn && failure != FixFailure.LocationOff,
                )
                // The fence label is recomputed from the failed state with the last fix still
                // known.
                failed.copy(fenceLabel = updatedFenceLabel(failed, state.lastFix))
            }
        }
        face(FaceEvent.Abandoned)
    }

    fun onGpsFix(status: GpsFixStatus) {
        _state.update { state ->
            if (state.phase != ShiftPhase.OnDuty) state else {
                // Elapsed realtime counts deep sleep, so the fix age stays right across suspend.
                val now = SystemClock.elapsedRealtimeNanos()
                // A fix older than two minutes counts as no fix.
                val fix = if (status.state != GpsFixStatus.State.NoFix &&
                    now - status.fixElapsedRealtimeNanos > 120_000_000_000L
                ) {
                    // The original timestamp is kept, so later checks still measure from the real
                    // fix time.
                    GpsFixStatus(null, GpsFixStatus.State.NoFix, status.fixElapsedRealtimeNanos)
                } else {
                    status
                }
                state.copy(gpsFix = fix)
            }
        }
        // Each call replaces the timer, so only the latest status is rechecked.
        gpsFixAgeJob?.cancel()
        gpsFixAgeJob = viewModelScope.launch {
            delay(120_000L)
            // Feeding the status back after two minutes turns it stale if nothing newer arrived;
            // this re-arms the timer even off duty, and stops only when no fix is stored.
            onGpsFix(_state.value.gpsFix ?: return@launch)
        }
    }

    fun onLocationDialogUnavailable() {
        _state.update { state ->
            if (state.locationPermission == LocationPermissionLevel.None) {
                state.copy(locationDialogBlocked = true)
            } else {
                state
            }
        }
    }

    fun onScanPayload(raw: String, manual: Boolean) {
        val payload = raw.trim()
        if (payload.isEmpty()) return
        viewModelScope.launch { scanPayload(payload, manual) }
    }

    /** The working shift, but only when it is at the loaded site and that site is one of the guard's. */
    fun ownedDuty(): WorkingShift? {
        val shift = _state.value.session.workingShift() ?: return null
        // Without a profile the list is empty, so no shift is owned.
        val siteIds = credentials.profile.value?.siteIds ?: emptyList()
        val site = _state.value.site
        val siteId = shift.siteId
        return if (site != null && site.id == siteId && siteId != null && siteId.isNotBlank() && siteId in siteIds) {
            shift
        } else {
            null
        }
    }

    /** The loaded route, but only when it belongs to the site of [ownedDuty]. */
    fun ownedRoute(): PatrolRoute? {
        val shift = ownedDuty() ?: return null
        val route = _state.value.route ?: return null
        // A route for another site counts as no route.
        return if (route.siteId == shift.siteId) route else null
    }

    /**
     * Stores the checkpoint in the outbox, queues the close row when the round is
     * [PatrolSessionState.Closing], binds the server run id and publishes the new round state.
     */
    suspend fun persistQueuedCheckpoint(
        session: PatrolSession,
        route: PatrolRoute,
        item: CheckpointOutboxItem,
        okMessage: String?,
    ) {
        val itemWithShift = item.copy(heldForShiftId = session.heldForShiftId)
        val inserted = outbox.enqueue(itemWithShift)
        // The pilot counter moves only when enqueue returns true.
        if (inserted) countForPilot("events_checkpoint")
        // For a Closing round the close row is queued after the checkpoint row; if the session has
        // no completion time, the current time is used.
        if (session.state == PatrolSessionState.Closing) {
            outbox.enqueueClose(
                clientRunId = session.id,
                serverRunId = session.serverRunId,
                userId = accountId(),
                completedAtEpochMs = session.completedAtEpochMs
                    ?: System.currentTimeMillis(),
                false,
            )
        }
        // Binding happens only once the server run id is known; a null id skips it.
        session.serverRunId?.let { serverRunId ->
            outbox.bindRunId(session.id, serverRunId, accountId())
        }
        _state.update {
            // A null okMessage clears any earlier patrol error.
            it.copy(
                statusMessage = null,
                patrolError = okMessage,
                patrol = session,
                routeOnDevice = route,
            )
        }
        // Sending starts only after every outbox row for this step is written.
        sendQueued(true)
    }

    suspend fun queueGpsMark(
        checkpoint: Checkpoint,
        plan: GpsMarkPlan,
        reason: String,
        answersJson: String?,
    ) {
        val route = ownedRoute()
        val session = _state.value.patrol
        if (route == null || session == null) {
            _state.update { it.copy(patrolError = "No hay ronda activa") }
            return
        }
        when (
            val result = CheckpointCompletion.completeCheckpoint(
                session,
                route,
                checkpoint.id,
                System.currentTimeMillis(),
            )
        ) {
            is CheckpointCompleteResult.Err -> {
                // On Err the patrol state is left as it was, and only the reason is shown.
                _state.update { it.copy(patrolError = result.reason) }
            }
            is CheckpointCompleteResult.Ok -> {
                // Position fields are only known when the plan carries a fix.
                val fix = plan as? GpsMarkPlan.WithFix
                // A fresh id is made for each mark, so two marks never share an outbox id.
                val checkpointEventId = UUID.randomUUID().toString()
                // Passes result.session, the round as advanced by completeCheckpoint, not the
                // session read before the call, so the stored row and the published state match.
                persistQueuedCheckpoint(
                    session = result.session,
                    route = route,
                    item = CheckpointOutboxItem(
                        clientEventId = checkpointEventId,
                        runId = result.session.serverRunId,
                        localPatrolId = result.session.id,
                        checkpointId = checkpoint.id,
                        lat = fix?.lat,
                        lng = fix?.lng,
                        createdAtEpochMs = System.currentTimeMillis(),
                        accountId = accountId(),
                        accuracyM = fix?.accuracyM,
                        fixRecordedAtEpochMs = fix?.recordedAtEpochMs,
                        reason = reason.takeIf { it.isNotBlank() },
                        answersJson = answersJson,
                    ),
                    okMessage = null,
                )
            }
        }
    }

    /** Publishes a resumed round unless a patrol is already shown. */
    fun publishResumedRound(
        patrolSession: PatrolSession?,
        route: PatrolRoute?,
    ) {
        _state.update {
            // A patrol already on screen wins. The status message changes only when a route is
            // given; otherwise the old message stays.
            if (it.patrol != null) it
            else it.copy(
                patrol = patrolSession,
                routeOnDevice = route,
                statusMessage = route?.let { r -> "Ronda retomada: ${r.name}" }
                    ?: it.statusMessage,
            )
        }
    }

    fun refreshFence(location: GeoPoint?) {
        _state.update {
            it.copy(
                fenceLabel = updatedFenceLabel(it, location),
                insideFence = it.site?.geofence?.let { gf ->
                    location?.let { gf.contains(it) }
                },
                lastFix = location,
            )
        }
    }

    fun refreshHeldUnsent() {
        val user = accountId()
        // Only a ClockInUnconfirmed session supplies a shift id; any other session passes null.
        val duty = _state.value.session as? DutySession.ClockInUnconfirmed
        viewModelScope.launch {
            val n = withContext(Dispatchers.IO) {
                runCatching {
                    OutboxLogic.unsent(getApplication(), user, duty?.shiftId).let { it.rounds + it.incidents + it.logbook + it.acks }
                }.getOrDefault(0)
            }
            _state.update { it.copy(heldUnsentCount = n) }
            // Sending is triggered only when held rows remain.
            if (n > 0) sendQueued(true)
        }
    }

    /**
     * Pulls the server's view of the current patrol run and stores, per checkpoint,
     * the verdict and the out-of-range distance. Points that only now became out of
     * range produce a notice for the guard.
     */
    suspend fun refreshPointVerdicts() {
        val session = _state.value.patrol ?: return
        // With no known server run id and none learned, nothing is refreshed.
        val serverRunId = session.serverRunId ?: learnServerRun(session.id) ?: return
        val sessionId = session.id
        val result = withContext(Dispatchers.IO) { api.patrolRun(serverRunId) }
        // The patrol can change while the request runs, so a result for a run that is no longer
        // current is dropped.
        if (result is ApiResult.Ok && _state.value.patrol?.id == sessionId) {
            val verdicts = result.value.events.associate { event ->
                event.checkpointId to when {
                    event.outcome == "skipped" -> PointVerdict.Skipped
                    event.outcome == "no_fix" -> PointVerdict.NoFix
                    event.outOfRange -> PointVerdict.OutOfRange
                    event.locationStatus == "no_fix" -> PointVerdict.NoFix
                    else -> PointVerdict.InRange
                }
            }
            // Only real out-of-range distances of points that were not skipped.
            val distances = result.value.events.mapNotNull { event ->
                event.distanceM
                    ?.takeIf { event.outOfRange && event.outcome != "skipped" && it >= 0.0 }
                    ?.let { event.checkpointId to it }
            }.toMap()
            // Computed inside update so "newly" is judged against the verdicts stored at the
            // moment of writing.
            _state.update { state ->
                val newlyOutOfRange = verdicts.filter { (id, verdict) ->
                    verdict == PointVerdict.OutOfRange && state.pointVerdicts[id] != PointVerdict.OutOfRange
                }.keys
                // If several points became out of range together, only the last one in route order
                // gets the notice. If none did, the previous notice is kept.
                val checkpoint = state.route?.checkpoints?.lastOrNull { it.id in newlyOutOfRange }
                val notice = checkpoint?.let {
                    // The distance is rounded to whole metres, e.g. 12.6 becomes "13 m".
                    val distanceText = distances[it.id]?.let { distance ->
                        "Fuera de rango (${distance.roundToInt()} m del punto)"
                    } ?: "Fuera de rango"
                    "\u00ab${it.name}\u00bb: $distanceText, seg\u00fan el servidor. Tu supervisor lo ver\u00e1 as\u00ed."
                } ?: state.pointNotice
                state.copy(pointVerdicts = verdicts, pointDistancesM = distances, pointNotice = notice)
            }
        }
    }

    fun refreshPorter() {
        viewModelScope.launch { refreshPorterOnIo() }
    }

    fun rememberClockOut(pending: DutySession.ClockOutPending): Boolean {
        val accountId = accountId()
        // A blank account id saves nothing and returns false.
        val out = if (accountId.isBlank()) {
            null
        } else {
            PendingClockOut(accountId, pending.siteId, pending.serverSessionId, pending.actedAt)
        } ?: return false
        return runCatching { pendingClockOuts.save(out) }.isSuccess
    }

    /** Saves the record and reads it back to make sure it was really stored. */
    internal fun rememberEnterDuty(record: EnterDutyRecord): Boolean =
        runCatching {
            enterDutyEvents.save(record)
            // False if reading back throws or finds a different event id for the account.
            enterDutyEvents.read(record.accountId)?.clientEventId == record.clientEventId
        }.getOrDefault(false)

    /**
     * Replaces the account's stored face attachments with the one for this record.
     * With no face payload the old attachments are only removed.
     */
    internal fun rememberFace(record: EnterDutyRecord, payload: FacePayload): Boolean {
        val attachment = when (payload) {
            FacePayload.None -> null
            is FacePayload.Proof -> {
                val proof = payload.proof
                // Landmarks keep one decimal, e.g. 12.34 becomes 12.3. The passive score is
                // clamped to 0..1 and kept to four decimals, e.g. 0.123456 becomes 0.1235.
                val scale = 10.0.pow(1)
                val proofWire = FaceProofWire(
                    Base64.getEncoder().encodeToString(proof.jpeg),
                    ArrayList(
                        proof.landmarks.orEmpty().map { point ->
                            listOf(Math.round(point.x * scale) / scale, Math.round(point.y * scale) / scale)
                        },
                    ),
                    FaceLivenessWire(
                        proof.gesture.wire,
                        Math.round(proof.passiveScore.coerceIn(0f, 1f) * 10000) / 10000.0,
                        proof.passiveFrames,
                    ),
                    proof.capturedAt.toString(),
                )
                val enrollWire = payload.enroll?.let { FaceEnrollWire(it.acceptedAt.toString()) }
                FaceAttachment(proofWire, enrollWire)
            }
            is FacePayload.Unavailable -> FaceAttachment(null, null, payload.why.wire)
        }
        val store = faceAttachments
        val dir = store.dir
        val accountId = record.accountId
        val clientEventId = record.clientEventId
        return runCatching {
            val file = store.fileFor(accountId, clientEventId)
            // Every attachment of the account is deleted first, including those of older events,
            // so at most one remains. If the write then fails, the result is false and the old
            // ones are already gone.
            dir.listFiles { candidate -> store.isFor(candidate, accountId) }.orEmpty().forEach { it.delete() }
            // FacePayload.None ends here and still returns true.
            if (attachment != null) {
                dir.mkdirs()
                store.sealed.write(
                    file,
                    store.json.encodeToString(FaceAttachment.serializer(), attachment).encodeToByteArray(),
                )
            }
            true
        }.getOrDefault(false)
    }

    /** Returns the guard's own shift, or shows why the action is not allowed. */
    fun requireDuty(action: String): WorkingShift? {
        val shift = ownedDuty()
        if (shift == null) {
            _state.update { state ->
                state.copy(
                    errorMessage = if (state.session.workingShift() != null) {
                        "Este turno es de otro edificio"
                    } else {
                        "Debes estar en servicio para " + action
                    },
                )
            }
        }
        return shift
    }

    /**
     * Rehydrate a patrol round the guard was already holding when the process died.
     */
    fun restoreHeldRound(shiftId: String) {
        // A patrol already in state is never replaced.
        if (_state.value.patrol != null) return
        // Read before the coroutine starts, so the round is restored for the account current at
        // call time.
        val account = accountId()
        viewModelScope.launch {
            val (saved, route) = withContext(Dispatchers.IO) { restoreHeldSession(account, shiftId) }
            if (saved == null) return@launch
            // Checked only after the load returns, because the signed-in account and the session
            // can change while the IO work is suspended.
            if (accountId() != account) return@launch
            val unconfirmed = _state.value.session as? DutySession.ClockInUnconfirmed
            if (unconfirmed?.shiftId == shiftId) {
                publishResumedRound(saved, route)
            }
        }
    }

    /**
     * Re-attach to a GPS loop the OS resurrected with a null intent: `gpsOn` survives process
     * death together with the server session id it belongs to.
     */
    fun resumeDutyGps() {
        val active = _state.value.session as? DutySession.Active ?: return
        // Capture is already running for this shift.
        if (active.gpsOn && DutyLocationService.runningNow) return
        // A blank server session id is treated as no session.
        val sessionId = active.serverSessionId?.takeUnless { it.isBlank() } ?: return
        if (!active.copy(gpsOn = true).gpsOn) return
        // gpsOn is set only when the start call returns true.
        if (DutyLocationService.start(getApplication<Application>(), sessionId, apiBase)) {
            _state.update { current ->
                // Only mark the session that was started, not one that replaced it meanwhile.
                val session = current.session as? DutySession.Active
                if (session != null && session.serverSessionId == sessionId) {
                    current.copy(session = session.copy(gpsOn = true))
                } else {
                    current
                }
            }
        }
    }

    /** Resume override polling for an ask the guard was waiting on when the process died. */
    fun resumeOverrideChecks() {
        val waiting = _state.value.overrideAsk as? OverrideAsk.Waiting ?: return
        setOverrideAutoCheck(waiting.requestId, true)
    }

    /**
     * Queues an override request for the scan-in [record]; the record and, when present, the
     * face capture are stored before it is posted. Returns whether it was posted.
     */
    internal fun sendOverrideAsk(face: FacePayload?, record: EnterDutyRecord, requestId: String): Boolean {
        // A fresh request id (the clock-in's key) with any earlier approval cleared: the server
        // names the override request it opens.
        val queued = record.copy(clientEventId = requestId, overrideRequestId = null)
        // The ask is shown as Queued before storing, and stays so if storing fails and false is
        // returned.
        _state.update { it.copy(notice = null, networkError = null, overrideAsk = OverrideAsk.Queued(queued.overrideReason.orEmpty())) }
        // Short-circuits: the face is stored only after the record was stored, and the request is
        // posted only when both stores succeeded.
        if (rememberEnterDuty(queued) && (face == null || rememberFace(queued, face))) {
            postEnterDuty(queued)
            return true
        }
        return false
    }

    fun sendQueued(reportAll: Boolean) {
        // Schedules the background flush and also drains in this scope.
        OutboxFlushWorker.enqueue(getApplication<Application>(), apiBase)
        viewModelScope.launch { flushOutbox(reportAll) }
    }

    fun setOverrideAutoCheck(requestId: String, autoCheck: Boolean) {
        _state.update { current ->
            val waiting = current.overrideAsk as? OverrideAsk.Waiting
            if (waiting != null && waiting.requestId == requestId) {
                // Only autoCheck changes; a call with a stale requestId leaves the state
                // untouched.
                current.copy(overrideAsk = OverrideAsk.Waiting(waiting.requestId, waiting.reason, autoCheck))
            } else {
                current
            }
        }
    }

    /** Does [profile] still match the loaded one, apart from its site list? */
    fun stillSignedIn(profile: GuardProfile?): Boolean {
        val current = credentials.profile.value
        if (profile == null) return current == null
        // The site list is ignored: the caller's profile takes the current siteIds before
        // comparing, so a profile that differs only in its sites still counts as signed in.
        return current != null && profile.copy(siteIds = current.siteIds) == current
    }

    fun threadDuty(): ThreadDuty? {
        val open = ownedDuty() as? WorkingShift.Open ?: return null
        val duty = open.duty
        // A blank server session id counts as no open duty.
        val serverSessionId = duty.serverSessionId?.takeUnless { it.isBlank() } ?: return null
        return ThreadDuty(serverSessionId, duty.siteId)
    }

    /**
     * Runs while the screen is started: checks that an active shift is still open on the server,
     * resumes GPS, confirms a restored shift and pending override checks, then follows the state.
     */
    suspend fun whileScreenStarted() {
        // Suspends until the loaded profile has been applied, so the session checked below is that
        // profile's, not the empty default state.
        profileApplied.first { it }
        if (_state.value.session is DutySession.Active) {
            val openDuty: OpenDuty? = withContext(Dispatchers.IO) { OpenDuty.lookup(getApplication(), apiBase) }
            // A null lookup means the server no longer has an open shift, so the local shift is
            // ended before GPS or checks are resumed.
            if (openDuty == null) endShiftClosedByServer()
        }
        // Runs after the server check, so GPS is never resumed for a shift that was just ended.
        resumeDutyGps()
        confirmRestoredShift()
        resumeOverrideChecks()
        // distinctUntilChanged restarts the heartbeat only when on-duty actually flips;
        // collectLatest cancels a running heartbeat when the guard goes off duty.
        _state.map { it.session is DutySession.Active }
            .distinctUntilChanged()
            .collectLatest { onDuty -> if (onDuty) runDutyHeartbeat() }
    }

    // Fetch the current post order for the site and settle it into the duty state.
    // Only a 404 whose message starts with `post_order_not_found` clears the saved
    // order; any other error keeps it, shows the error and falls back to the saved
    // copy for this site.
    fun loadCurrentPostOrder() {
        val shift = requireDuty("ver la orden") ?: return
        val siteId = shift.siteId ?: return
        val account = accountId()
        viewModelScope.launch {
            // Only the network call runs on IO; the checks and state updates below run back on the
            // caller's context.
            val result = withContext(Dispatchers.IO) { fetchCurrentPostOrder(siteId) }
            // The worker may have gone off duty or switched account while the fetch
            // was in flight; only settle if the duty site and account still match.
            if (ownedDuty()?.siteId != siteId || accountId() != account) return@launch
            when (result) {
                is ApiResult.Ok -> {
                    val remote = (result.value as PostOrder)
                // An order for another site is refused: nothing is saved and only the
                // on-screen order is dropped, with an error.
                if (remote.siteId != siteId) {
                    _state.update {
                        it.copy(
                            postOrder = null, postOrderNone = false, postOrderFromPhone = false,
                            postOrderError = "La orden recibida es de otro edificio",
                        )
                    }
                    return@launch
                }
                    // Central phone taken from the fetched order's body; a blank one
                    // removes the stored entry.
                val central = CentralPhoneRules.fromPostOrder(remote.body)
                    // Store the central phone and save the order on IO.
                withContext(Dispatchers.IO) {
                    // The whole Ok result is passed rather than remote; storeCentralPhone casts its
                    // value to PostOrder again.
                    storeCentralPhone(account, siteId, result, central)
                }
                        // Reconcile the fetched order against the stored ack records,
                        // then settle the ack notice.
                        _state.update {
                            // withAckNoticeSettled receives the already updated copy, so it sees the
                            // new order and central phone.
                            withAckNoticeSettled(it.copy(
                                postOrder = PostOrderLogic.reconcile(remote, it.postOrderAckRecords),
                                postOrderNone = false,
                                postOrderFromPhone = false,
                                postOrderError = null,
                                centralPhone = central,
                            ))
                        }
                }
                is ApiResult.Err -> when {
                    // Backend confirmed no published order for this site: drop the saved state.
                    result.status == 404 && result.message.orEmpty().startsWith("post_order_not_found") -> {
                        withContext(Dispatchers.IO) {
                            // The saved state is overwritten with no order before the screen is marked
                            // as having none.
                            clearSavedPostOrder(account, siteId)
                        }
                        _state.update {
                            it.copy(
                                postOrder = null, postOrderFromPhone = false, postOrderNone = true,
                                postOrderError = null,
                            )
                        }
                    }
                    else -> {
                        // The saved copy is read from disk, on IO, only when the
                        // on-screen order isn't for this site and none was reported.
                        val localRecord = _state.value.postOrder
                        // Example: if the screen already shows this site's order, or postOrderNone is
                        // true, there is no disk read, saved is null, and the screen keeps what it
                        // has.
                        val saved: SavedPostOrder? = if (localRecord?.siteId != siteId && !_state.value.postOrderNone) {
                            withContext(Dispatchers.IO) {
                                readSavedPostOrder(account, siteId)
                            }
                        } else {
                            null
                        }
                        // Settle only if the duty site and account still match.
                        if (ownedDuty()?.siteId != siteId || accountId() != account) return@launch
                        // Only a saved copy tagged for this site counts; its order must be
                        // for this site too and is reconciled against the ack records.
                        _state.update {
                            // Records are read inside the update lambda, so reconciliation uses the
                            // ack records current at update time.
                            val records = it.postOrderAckRecords
                            val local = saved?.takeIf { s -> s.siteId == siteId }?.let { s ->
                                val savedOrder = s.order
                                // A saved copy with no order stands for none reported; one whose order
                                // names another site is dropped as if it were absent.
                                when {
                                    savedOrder == null -> s
                                    savedOrder.siteId != siteId -> null
                                    else -> SavedPostOrder(s.siteId, PostOrderLogic.reconcile(savedOrder, records), s.savedAtEpochMs)
                                }
                            }
                            // Example: a saved copy with a null order while the screen shows another
                            // site's order gives postOrder null, postOrderNone true and
                            // postOrderFromPhone true, with the error still set.
                            it.copy(
                                postOrder = local?.order ?: it.postOrder?.takeIf { o -> o.siteId == siteId },
                                postOrderFromPhone = local != null || it.postOrderFromPhone,
                                postOrderNone = if (local != null) local.order == null else it.postOrderNone,
                                postOrderError = GuardErrorText.sentence(GuardOp.PostOrder, result.status, result.message),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the guard's shifts and sites for the duty screen.
     *
     * Shifts and sites are fetched together on IO, the profile is narrowed to the
     * sites it may use, and the screen state gets the shift to enter, the visible
     * shifts, the session site and its options. Every step stops if the guard
     * signed out meanwhile.
     */
    fun loadSessionSite(profile: GuardProfile): Job =
        viewModelScope.launch {
            val (shifts, sites) = withContext(Dispatchers.IO) { loadShiftsAndMe() }
            // The guard may have signed out during the fetch, so stop before touching any state.
            if (!stillSignedIn(profile)) return@launch
            // A failed fetch keeps the last good shifts answer.
            if (shifts is ApiResult.Ok) lastShiftsAnswer = shifts.value

            // Narrow the profile to the sites it may use; nothing loads when that fails.
            val narrowed = applySites(profile, sites) ?: return@launch
            // This runs only after narrowing succeeded.
            applyFacePolicy(profile, sites)
            // A shift can point at a site the narrowed profile does not contain yet;
            // fetch the sites once more so such a shift is not dropped.
            val narrowedProfile = if (
                sites is ApiResult.Ok &&
                shifts is ApiResult.Ok &&
                shifts.value.any { it.siteId.isNullOrBlank() || it.siteId !in narrowed.siteIds }
            ) {
                val refreshed = withContext(Dispatchers.IO) { loadAuthMe() }
                if (!stillSignedIn(profile)) return@launch
                // Narrowing starts from the already narrowed profile, and a failed retry stops the
                // whole load.
                applySites(narrowed, refreshed) ?: return@launch
            } else {
                narrowed
            }
            // This gets the full profile; the site filter is applied below.
            val shown = withContext(Dispatchers.IO) { loadShownShifts(shifts, profile) }
            if (!stillSignedIn(profile)) return@launch
            if (shown != null) {
                val activeShiftId = (_state.value.session as? DutySession.Active)?.shiftId
                val shownShifts = shown.shifts
                val now = OffsetDateTime.now()
                val finished = _state.value.finishedShiftIds
                // The shift in progress wins; otherwise the next shift to enter.
                // Either one counts only when its site is in the narrowed profile.
                val assigned = (
                    shownShifts.firstOrNull { it.id == activeShiftId && !it.isCancelled }
                        ?: AssignedShiftRules.toEnter(shownShifts, now, finished)
                    )?.takeIf { !it.siteId.isNullOrBlank() && it.siteId in narrowedProfile.siteIds }
                _state.update { current ->
                    // A shift that is not listed yet makes a "no new shifts" notice stale.
                    val statusMessage = if (shown.shifts.any { shift -> current.myShifts.none { it.id == shift.id } }) {
                        // Only the "no new shifts" notice is dropped; any other message stays.
                        current.statusMessage?.takeUnless { it.startsWith("Sin turnos nuevos") }
                    } else {
                        current.statusMessage
                    }
                    val updated = current.copy(
                        statusMessage = statusMessage,
                        assignedShift = assigned,
                        myShifts = shown.shifts.filter {
                            !it.siteId.isNullOrBlank() && it.siteId in narrowedProfile.siteIds
                        },
                        shiftsRead = shown.read,
                    )
                    updated.copy(
                        errorMessage = when {
                            // While a clock-out or unconfirmed clock-in is pending, its error stays
                            // visible.
                            current.session is DutySession.ClockOutPending -> current.errorMessage
                            current.session is DutySession.ClockInUnconfirmed -> current.errorMessage
                            // The shift error shows only when both the fetch and the read failed.
                            shifts is ApiResult.Err && shown.read is ShiftsRead.Failed ->
                                GuardErrorText.sentence(GuardOp.Shift, shifts.status, shifts.message)
                            // This uses the updated state, so it sees the new shift list.
                            assigned == null -> updated.noShiftError()
                            else -> current.errorMessage
                        },
                    )
                }
            }

            val remote = withContext(Dispatchers.IO) { fetchSites() }
            val sited = withContext(Dispatchers.IO) { loadListedSites(remote, profile) }
            if (!stillSignedIn(profile)) return@launch
            // If nothing was shown, this is the assigned shift from before this load.
            val current = _state.value.assignedShift
            val shiftNames = SessionSiteRules.namesOf(shown?.shifts)
            if (sited != null) {
                _state.update { state ->
                    val assignedSiteId = current?.siteId ?: state.site?.id
                    // The session site has to be the assigned shift's site when there is one.
                    val resolved = SessionSiteRules.resolve(
                        narrowedProfile.siteIds,
                        sited,
                        assignedSiteId,
                        shiftNames,
                    )?.takeIf { site -> current?.let { shift -> site.id == shift.siteId } ?: true }
                    state.copy(
                        site = resolved,
                        siteOptions = SessionSiteRules.options(
                            narrowedProfile.siteIds,
                            sited,
                            shiftNames,
                        ),
                        sitesFromPhone = state.sitesFromPhone || remote is ApiResult.Err,
                        errorMessage = when {
                            state.session is DutySession.ClockOutPending -> state.errorMessage
                            state.session is DutySession.ClockInUnconfirmed -> state.errorMessage
                            current == null -> state.noShiftError()
                            resolved != null && resolved.geofence == null ->
                                "Radio no disponible para ${resolved.label}"
                            resolved != null -> null
                            else -> "No tienes un turno asignado."
                        },
                    )
                }
            } else if (remote is ApiResult.Err && remote.status != 401) {
                // Sites without a name take the name the shifts give them.
                _state.update { state ->
                    fun resolved(site: SessionSite?): SessionSite? = site
                        ?.takeIf { it.name.isNullOrBlank() }
                        ?.let { SessionSite(it.id, shiftNames[it.id], it.geofence) }
                        ?: site
                    state.copy(
                        site = resolved(state.site),
                        siteOptions = state.siteOptions.map { resolved(it) ?: it },
                        errorMessage = GuardErrorText.sentence(GuardOp.Site, remote.status, remote.message),
                    )
                }
            }
            // This is reached whether or not sites were listed; only a sign-out leaves loading on.
            _state.update {
                it.copy(siteLoading = false)
            }
            // This runs after the site update above.
            refreshFence(_state.value.lastFix)
            // Rounds are saved only for an assigned shift that has a site.
            current?.siteId?.let { saveSiteRounds(profile, it) }
        }

    /**
     * Durably enqueue a resident-SOS call [write] (the outbox row) off the main thread — it runs on the
     * I/O dispatcher so the caller never blocks on the DB — and then nudge the sender.
     */
    fun queueOnDuty(shiftId: String, write: suspend () -> Unit) {
        // Nothing is launched when requireDuty returns null.
        requireDuty(shiftId) ?: return
        viewModelScope.launch {
            // Dispatchers.IO hops the write to a worker thread, off Main.
            withContext(Dispatchers.IO) { write() }
            // Runs only after the write has returned, so the sender sees the new outbox row.
            sendQueued(false)
        }
    }

    /**
     * Posts a sealed enter-duty [record] and applies the reply, provided the guard is still signed in
     * as the profile of the call and the session has not moved away from the one it was sealed from
     * while the send was in flight.
     */
    internal fun postEnterDuty(record: EnterDutyRecord) {
        // Profile, site and session are read before launch, so the job uses the values from the
        // time of the call.
        val owner: GuardProfile? = credentials.profile.value
        val site = _state.value.site
        val sentFrom = _state.value.session
        viewModelScope.launch {
            // Mark an enter-duty POST in flight. [drainedWhileSending] captures any drain reported against
            // this enter-duty while the POST is in flight; it is read once the reply is back.
            enterDutySending = true
            drainedWhileSending = null
            val reply = try {
                _state.update { it.copy(showEnterDutyConfirm = false, enterDutyError = null, isSendingEnterDuty = true) }
                // Runs on the I/O dispatcher.
                withContext(Dispatchers.IO) { sendEnterDutyWork(this@DutyViewModel, record, this) }
            } finally {
                // Cleared in finally so a send that throws does not leave later drains being captured as
                // in-flight.
                enterDutySending = false
            }
            // Prefer a drain reported while the POST was in flight over a bare Unconfirmed reply. Only adopt
            // it when it is for THIS enter-duty (same clientEventId).
            val drained = drainedWhileSending?.takeIf { it.record.clientEventId == record.clientEventId }
            // Reset at once so a later enter-duty can never pick up this send's drain.
            drainedWhileSending = null
            // A reply that arrives after the guard signed out or switched profile is dropped without
            // touching the screen.
            if (!stillSignedIn(owner)) return@launch
            val current = _state.value.session
            // Compare the live session with the one the record was sealed from: an unconfirmed clock-in must
            // also carry the same clientEventId, any other session only the same class.
            val sessionUnchanged = when (sentFrom) {
                is DutySession.ClockInUnconfirmed ->
                    current is DutySession.ClockInUnconfirmed &&
                        current.clientEventId == sentFrom.clientEventId
                else -> current::class == sentFrom::class
            }
            // Only the send flags are cleared here, so the screen keeps the moved session rather than this
            // reply's outcome.
            if (!sessionUnchanged) {
                // The session moved while the send was in flight; this reply no longer drives the screen.
                _state.update { it.copy(showEnterDutyConfirm = false, isSendingEnterDuty = false) }
                return@launch
            }
            // Only a bare Unconfirmed reply is replaced; any other answer wins over a drain.
            val shown = if (reply.reply is EnterDutyReply.Unconfirmed && drained != null) drained else reply
            applyEnterDutyReply(shown, site)
        }
    }

    /**
     * A clock-out left queued by an earlier attempt. The profile is captured now so the send
     * is dropped if another guard has signed in by the time it runs. The shift's logbook
     * entries (the handover note among them) are sent first, as the outbox sends them. While
     * round work for the guard's account is still pending, the clock-out is left unconfirmed
     * and the outbox is flushed instead.
     */
    fun sendClockOut(pending: DutySession.ClockOutPending) {
        // Read now, before the coroutine runs, so a later sign-in by another guard is detected.
        val profile = credentials.profile.value
        viewModelScope.launch {
            // With no profile, round work counts as zero and the clock-out is sent straight away.
            val roundWork = profile?.let {
                withContext(Dispatchers.IO) { runCatching { flushLogbook(it.accountId) }; roundWorkCount(it.accountId) }
            } ?: 0
            if (roundWork > 0) {
                _state.update { state ->
                    if (state.session == pending) {
                        state.copy(
                            statusMessage = "Salida sin confirmar. Ya no compartes tu ubicación.",
                            errorMessage = null,
                            busy = false,
                        )
                    } else state
                }
                OutboxFlushWorker.enqueue(getApplication<Application>(), apiBase)
                return@launch
            }
            val clockOutAccount = profile?.accountId
            val session = pending.actedAt?.let { it.claim(getApplication<Application>().contentResolver) }
            val result = withContext(Dispatchers.IO) {
                clockOutReply(pending, session)
            }
            // The stored clock-out is cleared once the server accepted it or no longer
            // knows the session.
            val accountForTombstone = when (result) {
                is ApiResult.Ok -> clockOutAccount
                is ApiResult.Err ->
                    clockOutAccount.takeIf {
                        // Both the 404 status and the message text must match; any other error keeps the
                        // stored clock-out.
                        result.status == 404 && result.message.contains("session_not_found_or_inactive")
                    }
            }?.takeIf { it.isNotBlank() }
            // A failure to clear the stored clock-out is swallowed, so the reply is still applied.
            accountForTombstone?.let { runCatching { pendingClockOuts.clear(it) } }
            // If the guard signed out while clockOutReply was in flight, drop the reply.
            if (!stillSignedIn(profile)) return@launch
            applyClockOutReply(pending, result)
            // Flush the outbox only if the reply left this clock-out still pending.
            if (_state.value.session == pending) {
                OutboxFlushWorker.enqueue(getApplication<Application>(), apiBase)
            }
        }
    }

    /** Sends a dispatch transition and applies the server's reply to the UI state. */
    fun sendDispatch(dto: DispatchDto, action: String, taskRef: String?, taskNote: String?) {
        // Unknown actions are rejected before busy is set, so they leave no trace in the state.
        if (action !in DispatchInboxLogic.ACTIONS) return
        // busy allows only one dispatch action at a time.
        if (_state.value.busy || requireDuty("actualizar una tarea") == null) return
        // Captured before the request so a result arriving after another account signs in is
        // dropped instead of written into its state.
        val account = accountId()
        _state.update { it.copy(networkError = null, busy = true) }
        val dispatch = dto
        val outcome = taskRef
        val note = taskNote
        viewModelScope.launch {
            // Actions other than on-site never send a location fix.
            val fix = if (action == "on-site") {
                // An on-site report carries a location fix no older than two minutes
                // (in nanoseconds of elapsed realtime).
                DutyLocationFeed.recent(
                    SystemClock.elapsedRealtimeNanos(),
                    120_000_000_000L,
                )
            } else null
            val result = withContext(Dispatchers.IO) {
                updateDispatchResult(dispatch, action, fix, outcome, note)
            }
            when (result) {
                is ApiResult.Ok -> {
                    // Store the resident SOS status only after the guard's transition
                    // was accepted, and only for dispatches tied to an incident.
                    if (!result.value.incidentId.isNullOrBlank() || dispatch.incidentId != null) {
                        // The returned Result is ignored, so a failure in the SOS store never blocks the
                        // list update below.
                        withContext(Dispatchers.IO) { applyDispatchStatus(account, result) }
                    }
                    _state.update { current ->
                        // Insert-if-absent: replace the matching dispatch, or append it.
                        val all = current.dispatches
                        // A known dispatch keeps its place in the list, and a new one is added at the end.
                        val merged = if (all.any { it.id == result.value.id }) {
                            all.map { if (it.id == result.value.id) result.value else it }
                        } else all + result.value
                        // The response record may already be terminal; closed dispatches
                        // are dropped and a summary message is shown instead.
                        val open = merged.filter { it.status !in DispatchInboxLogic.CLOSED }
                        current.copy(
                            dispatches = open,
                            statusMessage = DispatchInboxLogic.transitionMessage(result.value),
                            busy = false,
                        )
                    }
                }
                is ApiResult.Err -> {
                    // The dispatch list and duty message stay as they were until the refresh replaces
                    // them.
                    _state.update {
                        it.copy(
                            errorMessage = "No se pudo actualizar la tarea: el servidor no lo " +
                                "confirmó. Intenta de nuevo.",
                            busy = false,
                        )
                    }
                    // The cached list may be stale; reload it.
                    refreshDispatches()
                }
            }
        }
    }

    /** Follows the round saved for this duty, publishing it first. */
    fun resumeRound(dutySessionId: String, siteId: String) {
        val account = accountId()
        viewModelScope.launch {
            val (saved, route) =
                withContext(Dispatchers.IO) {
                    val saved = runCatching { patrolStore.read(account) }.getOrNull()
                    if (saved == null) {
                        null to null
                    } else if (saved.dutySessionId != dutySessionId || saved.siteId != siteId) {
                        forgetRound(account)
                        null to null
                    } else {
                        val siteRounds = runCatching { routeStore.read(account, siteId) }.getOrNull()
                        saved to SosStep.savedRoundRoute(saved, siteRounds)
                    }
                }
            if (saved == null) return@launch
            publishResumedRound(saved, route)
            followResumedRound(saved, dutySessionId, siteId)
        }
    }

    /**
     * Follows a round already in hand without publishing it, unlike [resumeRound].
     */
    fun resumeLoadedRound(saved: PatrolSession, dutySessionId: String, siteId: String) {
        viewModelScope.launch { followResumedRound(saved, dutySessionId, siteId) }
    }

    internal fun acceptDoorCheckin(checkinId: String, draft: PorterDraft) {
        viewModelScope.launch {
            // Moves the door accept onto the IO dispatcher; any exception from acceptDoor
            // propagates to the caller uncaught.
            withContext(Dispatchers.IO) { porteria.acceptDoor(checkinId, draft) }
        }
    }

    fun rejectDoorCheckin(checkinId: String, reason: String) {
        viewModelScope.launch { rejectDoorCheckinInBackground(checkinId, reason) }
    }

    suspend fun createUnit(label: String): NewUnitResult {
        val result = porteria.createUnit(label)
        // Only a Ready result reloads the parcel and resident desks; other results are returned
        // untouched.
        if (result is NewUnitResult.Ready) {
            parcelDesk.hydrate()
            residentDesk.hydrate()
        }
        return result
    }

    fun editLogbookEntry(row: LogbookRow, text: String) {
        // The row and new text are passed through to the logbook desk unchanged.
        viewModelScope.launch { logbookDesk.editEntry(row, text) }
    }

    fun discardHouseholdRefused(unitId: String) {
        viewModelScope.launch {
            // accountId() is read when the job runs, so the discard uses the account active then.
            withContext(Dispatchers.IO) {
                householdEdits.discardRefused(accountId(), unitId)
            }
        }
    }

    suspend fun confirmSos(draft: IncidentDraft, account: String) {
        val result =
            withContext(Dispatchers.IO) { confirmSosResult(this@DutyViewModel, draft) }
        // `&&` short-circuits, so only an Err is put in the outbox; an Ok result always leaves
        // queued false.
        val queued = result is ApiResult.Err &&
            enqueueIncident(draft, kind = "sos", accountId = account, visible = false)
        // Only report back while the same account is still on duty
        val sameAccount = accountId() == account
        if (sameAccount) {
            val status = (result as? ApiResult.Err)?.status
            // Order matters: a non-Err result counts as Received, and a failed enqueue shows
            // NotSaved whatever the status.
            val delivery =
                when {
                    status == null -> SosDelivery.Received
                    !queued -> SosDelivery.NotSaved
                    status == 401 -> SosDelivery.Queued
                    // Offline, timeout, rate limit or server error: stays queued for retry
                    status == -1 || status == 408 || status == 429 || status in 500..599 -> SosDelivery.Queued
                    else -> SosDelivery.Refused
                }
            val serverId = (result as? ApiResult.Ok)?.value?.id
            _state.update { s ->
                val sos = s.sos.last?.takeIf { it.clientEventId == draft.localId } ?: return@update s
                s.copy(
                    lastIncidentServerId = serverId ?: s.lastIncidentServerId,
                    sos = s.sos.copy(last = sos.copy(
                        delivery = delivery,
                        serverId = serverId,
                        refusedStatus = if (delivery == SosDelivery.Refused) status else null,
                    )),
                )
            }
            // The outbox is only kicked when the draft was actually queued.
            if (queued)
                OutboxLogic.enqueue(getApplication<Application>(), apiBase)
        }
    }

    /** Saves an acknowledged post order; the site id comes from the updated order itself. */
    internal suspend fun savePostOrderAck(account: String, updated: PostOrder) {
        savePostOrderState(account, updated.siteId, updated)
    }

    /** Sends the acknowledgement of [order]; the api result is returned as-is. */
    internal suspend fun postOrderAckRemote(order: PostOrder, sessionId: String, tappedAt: Long) =
        api.ackPostOrder(order.id, sessionId, tappedAt)

    /** Frees in the outbox the account's open shift, if there is one. */
    internal suspend fun releaseOpenShift() {
        val application = getApplication<Application>()
        val opened =
            OutboxLogic.openShift(application, accountId())
        if (opened != null) {
            OutboxLogic.release(application, opened.first, opened.second)
        }
    }

    /** Queued incidents of the signed-in account, shown in the logbook. */
    private fun queuedIncidents(accountId: String): Flow<List<LogbookQueuedIncident>> =
        incidentOutbox.observePending().map { items ->
            // Types are read from the state current when each list arrives.
            val types = _state.value.incidentTypes
            items
                .filter { item ->
                    item.kind == "incident" && accountId.isNotBlank() && item.accountId == accountId
                }
                .map { item ->
                    val label = (IncidentTypes.defaults + types)
                        .firstOrNull { it.key == item.typeKey }
                        ?.label ?: "Incidente"
                    // Falls back to creation time when no capture time is set; printed as an
                    // ISO-8601 UTC instant.
                    val capturedAt = Instant.ofEpochMilli(item.capturedTimeEpochMs ?: item.createdAtEpochMs).toString()
                    // Any sync state other than ATTENTION shows as local.
                    val stage = if (item.syncState == "ATTENTION") PorterSyncStage.Attention else PorterSyncStage.Local
                    LogbookQueuedIncident(item.clientEventId, item.siteId, item.title, item.notes, label, capturedAt, stage)
                }
        }

    /**
     * Folds a new location fix into the duty state and updates the radius watch.
     */
    private fun foldFix(state: DutyUiState, fix: DutyLocationFix?): DutyUiState {
        val geofence = state.site?.geofence
        var insideRadius = false
        if (geofence != null && fix != null) {
            val point = fix.point
            // Mocked, invalid or coarse (over 100 m) fixes count as neutral
            val reading = if (!point.mocked && isValid(point)) {
                val accuracyM = point.accuracyM
                // A fix without an accuracy value is still used.
                if (accuracyM == null || !(accuracyM > 100.0)) {
                    val distanceMeters = Geofence.distanceMeters(geofence.center, point)
                    val radiusMeters = geofence.radiusMeters
                    if (distanceMeters <= radiusMeters) {
                        RadiusWatch.Reading.Inside
                    } else if (distanceMeters > max(accuracyM ?: 0.0, 50.0) + radiusMeters) {
                        RadiusWatch.Reading.Outside
                    } else {
                        RadiusWatch.Reading.Neutral
                    }
                } else {
                    RadiusWatch.Reading.Neutral
                }
            } else {
                RadiusWatch.Reading.Neutral
            }
            // Both timers use the fixes' own timestamps, not the time the fixes arrive.
            val elapsedRealtimeNanos = fix.elapsedRealtimeNanos
            when (reading) {
                RadiusWatch.Reading.Outside -> {
                    // Any outside fix restarts the 15 s entering timer.
                    radiusWatch.insideSince = null
                    if (radiusWatch.inside) {
                        // The first outside fix of a streak stores its time; outside fixes are counted
                        // only while already committed.
                        val outsideSince = radiusWatch.outsideSince ?: elapsedRealtimeNanos.also { radiusWatch.outsideSince = it }
                        // Leaving needs at least two outside fixes spread over 10 s
                        if (++radiusWatch.outsideFixes >= 2 && elapsedRealtimeNanos - outsideSince >= 10_000_000_000L) {
                            radiusWatch.insideSince = null
                            radiusWatch.outsideSince = null
                            radiusWatch.outsideFixes = 0
                            radiusWatch.inside = false
                        }
                    }
                }
                RadiusWatch.Reading.Inside -> {
                    // An inside fix discards any partial leaving streak.
                    radiusWatch.outsideSince = null
                    radiusWatch.outsideFixes = 0
                    val insideSince = radiusWatch.insideSince ?: elapsedRealtimeNanos.also { radiusWatch.insideSince = it }
                    // Entering needs 15 s inside the radius
                    if (!radiusWatch.inside && elapsedRealtimeNanos - insideSince >= 15_000_000_000L) {
                        radiusWatch.inside = true
                    }
                }
                // Neutral leaves every counter as is, so it neither breaks nor advances a streak.
                RadiusWatch.Reading.Neutral -> {}
            }
            // The result follows the committed state, not this one reading, so a single stray fix
            // never flips it.
            insideRadius = radiusWatch.inside
        } else {
            // Without a geofence or a fix the watch resets fully, so entering starts its 15 s over.
            radiusWatch.insideSince = null
            radiusWatch.outsideSince = null
            radiusWatch.outsideFixes = 0
            radiusWatch.inside = false
        }
        return state.copy(lastFix = fix?.point, dutyFix = fix, snappedRadius = insideRadius)
    }

    suspend fun showLoadAnalytics(scope: CoroutineScope) {
        // Fresh refs each call, so the first count is only a baseline.
        var baseline: Int? = null
        var noticeJob: Job? = null
        // Suspends until the count flow ends; notices run in the given scope.
        positionQuarantine.count.collect { value ->
            // First emission has no baseline and adds nothing. A drop rebases silently, e.g. previous
            // 5, value 8 adds 3; value 2 adds 0.
            val previous = baseline
            baseline = value
            val current = _state.value.gpsDiscarded
            val updated = if (previous != null && value > previous) current + (value - previous) else current
            if (updated != _state.value.gpsDiscarded) {
                // update retries until the copy lands on the latest state, so concurrent changes
                // to other fields survive.
                _state.update { it.copy(gpsDiscarded = updated) }
                // Cancel any earlier notice so only one runs at a time, then restart the notice
                // for the newly discarded points.
                noticeJob?.cancel(null)
                noticeJob = scope.launch { showGpsDiscardedNotice() }
            }
        }
    }


    // A drained clock-in replay confirms the unconfirmed session it belongs to.
    private fun onClockInDrained(drained: PendingClockInDrain.Outcome) {
        run {
            // The row belongs to whichever account enqueued it; another account's duty is left alone.
            if (drained.record.accountId == accountId()) {
                if (enterDutySending) {
                    // An enter-duty call is in flight; hand the drained reply to it.
                    drainedWhileSending = drained
                } else {
                    // The reply is applied only while the session is still the unconfirmed
                    // clock-in with this client event id; otherwise the drained row
                    // changes nothing here.
                    val unconfirmed = _state.value.session as? DutySession.ClockInUnconfirmed
                    if (unconfirmed != null && unconfirmed.clientEventId == drained.record.clientEventId) {
                        applyEnterDutyReply(drained, _state.value.site)
                    }
                }
            }
        }
    }

    private fun onClockOutDrained(serverSessionId: String?) {
        run {
            val session = _state.value.session
            val pending = session as? DutySession.ClockOutPending
            // Any other id, or no pending clock-out, leaves the session unchanged.
            if (pending != null && serverSessionId == pending.serverSessionId) {
                applyClockOutReply(pending, ApiResult.Ok(Unit))
            }
        }
    }

    // Locally written porter visits that are still open, listed in the visits queue.
    private fun onPorterEvents(events: List<PorterEventItem>) {
        run {
            porteria.localEvents = events
            // publish runs before the state is read, so the porter state copied below
            // already reflects the new local events.
            porteria.publish(null)
            val porter = porteria.state.value
            _state.update { state ->
                state.copy(porter = porter).withRecords(
                    QueueKind.Visits,
                    events.filter { PorterSyncStage.isOpen(it.syncState) }.map { rec ->
                        val badge =
                            when {
                                // Extend is checked first, so an extension shows "+30 min"
                                // whatever its kind. Rejected applies only to records that
                                // are neither an extension nor a check-out.
                                rec.isExtend -> "+30 min"
                                rec.kind == "check_out" -> "Salida"
                                rec.isRejected -> "Rechazo"
                                else -> "Ingreso"
                            }
                        // A blank name falls back to the plate, and blank parts are
                        // dropped: name "", plate "AB1234" gives "Ingreso AB1234". If both
                        // are blank, only the badge shows.
                        val who = rec.name.ifBlank { rec.plate.orEmpty() }
                        // A unit label wins over the destination area: unitLabel "504"
                        // gives "Depto 504".
                        val dest = rec.unitLabel?.let { "Depto $it" } ?: rec.destinationArea ?: "Portería"
                        QueuedRecord(
                            title = listOf(badge, who).filter { it.isNotBlank() }.joinToString(" "),
                            at = ChileTime.parse(rec.capturedAt)?.let { ChileTime.hhmm(it) }
                                ?: ChileTime.hhmm(rec.createdAtEpochMs),
                            where = dest,
                            icon = R.drawable.ic_person,
                            takenAtMs = rec.createdAtEpochMs,
                        )
                    },
                )
            }
        }

    }

    // The account's own not-yet-confirmed logbook entries.
    private fun onLogbookEvents(local: List<LogbookEventItem>) {
        run {
            logbookDesk.localEvents = local
            logbookDesk.publish()
            val desk = logbookDesk.state.value
            _state.update { state ->
                state.withLogbook(desk).withRecords(
                    QueueKind.Logbook,
                    local.filterNot { it.syncState == "CONFIRMED" }.map { rec ->
                        val title = rec.title.ifBlank { rec.body.lineSequence().firstOrNull().orEmpty() }
                        // A blank title falls back to the body's first line: body
                        // "Ruido\nen piso 3" gives "Novedad: Ruido".
                        QueuedRecord(
                            title = listOf("Novedad", title).filter { it.isNotBlank() }.joinToString(": "),
                            at =
                                ChileTime.parse(rec.capturedAt)?.let { ChileTime.hhmm(it) }
                                    ?: ChileTime.hhmm(rec.createdAtEpochMs),
                            where = "Libro",
                            icon = R.drawable.ic_description,
                            takenAtMs = rec.createdAtEpochMs,
                        )
                    },
                )
            }
        }

    }

    // Store the household edits; a confirmed edit newer than the loaded household triggers a reload.
    private fun onHouseholdEdits(edits: List<HouseholdEdit>) {
        run {
            _state.update { state -> state.copy(householdEdits = edits) }
            // A missing or unparseable householdAt counts as 0, so any confirmed edit with
            // a positive confirmedAtMs triggers a reload. A confirmed edit with no
            // confirmedAtMs counts as 0 and never triggers one.
            val appliedAtServer =
                _state.value.porter.householdAt
                    ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                    ?: 0L
            if (edits.any {
                    it.stage == PorterSyncStage.Confirmed &&
                        (it.confirmedAtMs ?: 0L) > appliedAtServer
                }
            ) {
                viewModelScope.launch { refreshHousehold(this@DutyViewModel) }
            }
        }

    }

    // A location delivered on duty drops a pending GPS notice, and clears it from the status line
    // if it is still shown there.
    private fun handleLocationEvent(@Suppress("UNUSED_PARAMETER") delivery: Unit) {
        gpsNotice?.let { notice ->
            gpsNotice = null
            _state.update { state ->
                if (state.statusMessage == notice) {
                    state.copy(statusMessage = null)
                } else {
                    state
                }
            }
        }

    }

    // Local parcel rows that are not confirmed yet, listed in the parcels queue.
    private fun onParcelEvents(local: List<ParcelEventItem>) {
        run {
            parcelDesk.localEvents = local
            parcelDesk.publish()
            val desk = parcelDesk.state.value
            _state.update { state ->
                state.copy(parcels = desk).withRecords(
                    QueueKind.Parcels,
                    local.filterNot { it.syncState == "CONFIRMED" }.map { rec ->
                        val badge = if (rec.isCollect()) "Entrega ${rec.collectorName ?: ""}" else "Encomienda ${rec.carrier}"
                        QueuedRecord(
                            title = badge.trim(),
                            at = ChileTime.parse(rec.capturedAt)?.let { ChileTime.hhmm(it) } ?: ChileTime.hhmm(rec.createdAtEpochMs),
                            where = "Depto ${rec.unitLabel ?: "?"}",
                            icon = R.drawable.ic_package_2,
                            takenAtMs = rec.createdAtEpochMs,
                        )
                    },
                )
            }
        }

    }

    // Persist an open round with its route; forget a finished one. Store failures are ignored.
    private fun onRoundChanged(pair: Pair<PatrolSession?, PatrolRoute?>) {
        pair.let { (session, route) ->
            val account = accountId()
            if (session != null) {
                when (session.state) {
                    PatrolSessionState.InProgress,
                    PatrolSessionState
                        .Closing,
                    -> {
                        // The session is saved first. The route save is still attempted if
                        // that fails, and only for the route whose id matches the
                        // session's route.
                        runCatching { patrolStore.save(account, session) }
                        (
                            route?.takeIf { it.id == session.routeId }
                        )?.let {
                            runCatching {
                                routeStore.save(account, it.siteId, listOf(it), System.currentTimeMillis())
                            }
                        }
                    }

                    PatrolSessionState.Completed,
                    PatrolSessionState
                        .Abandoned,
                    -> {
                        // Only Completed and Abandoned forget the round; other states and
                        // a null session leave storage untouched.
                        forgetRound(account)
                    }

                    else -> {}
                }
            }
        }

    }

    suspend fun onInboxSignal(signal: ThreadSignal) {
        when (signal) {
            ThreadSignal.Connected -> {
                inboxLive.value = true
                if (ownedDuty() != null) loadCurrentPostOrder()
                // emit suspends until handleConnected returns, so the next signal waits
                // for it.
                withContext(
                    Dispatchers.IO,
                ) { handleConnected() }
            }
            // Dropped only marks the inbox offline; nothing is reloaded.
            ThreadSignal.Dropped -> inboxLive.value = false
            ThreadSignal.Dispatch -> refreshDispatches()
            ThreadSignal.Household ->
                withContext(
                    Dispatchers.IO,
                ) { handleConnected() }
            ThreadSignal.PostOrder -> if (ownedDuty() != null) loadCurrentPostOrder()
            else -> Unit
        }

    }

    // The server ended this round: a round still closing settles to Completed.
    private fun onRoundClosed(roundId: String?) {
        roundId.let { roundId ->
            if (roundId != null) {
                // Only a patrol with this id in Closing becomes Completed; a null id changes
                // nothing.
                _state.update { state ->
                    val patrol = state.patrol?.takeIf { it.id == roundId }
                    if (patrol != null) {
                        state.copy(
                            patrol =
                                if (patrol.state ==
                                    PatrolSessionState.Closing
                                ) {
                                    patrol.copy(state = PatrolSessionState.Completed)
                                } else {
                                    patrol
                                },
                        )
                    } else {
                        state
                    }
                }
            }
        }
    }

    private suspend fun onSessionProfile(profile: GuardProfile?) {
        // The disk is read once, before any state change, so every restore decision below uses the
        // same snapshot.
        val disk = withContext(startupDiskDispatcher) { loadStartupDisk(profile) }
        _state.update { it.copy(gpsNotice = null) }
        // Remember the last signed-in account.
        profile?.accountId?.takeIf { it.isNotBlank() }?.let { lastAccountId = it }
        if (profile == null) {
            disarmSos()
            val outgoing = lastAccountId
            // This is launched and not awaited; the rest of this method runs with a null profile
            // while the sign-out work continues on IO.
            viewModelScope.launch(Dispatchers.IO) { onProfileCleanup(outgoing) }
        }
        val previous = _state.value
        val pendingOut = disk.pendingOut
        val openDuty = disk.openDuty
        val savedIn = disk.savedIn
        // A saved clock-in of this account without an override request and without an open duty is restored unconfirmed.
        val unconfirmed =
            if (profile != null && openDuty == null && savedIn != null &&
                savedIn.accountId == profile.accountId && savedIn.overrideReason == null &&
                savedIn.clientEventId.isNotBlank() && savedIn.siteId.isNotBlank() && savedIn.shiftId.isNotBlank()
            ) {
                DutySession.ClockInUnconfirmed(savedIn.clientEventId, savedIn.siteId, savedIn.shiftId)
            } else {
                null
            }
        // A saved override reason with a request id becomes Waiting; a reason without an id
        // becomes Queued. No reason gives null.
        val overrideAsk: OverrideAsk? =
            if (profile != null && savedIn != null && savedIn.accountId == profile.accountId) {
                savedIn.overrideReason?.let { reason ->
                    savedIn.overrideRequestId?.let { OverrideAsk.Waiting(it, reason, true) } ?: OverrideAsk.Queued(reason)
                }
            } else {
                null
            }
        // Site precedence runs pending clock-out, then open duty, then unconfirmed clock-in. A
        // saved clock-in's site is used only when an override ask exists.
        val siteId =
            pendingOut?.siteId
                ?: if (openDuty != null) {
                    openDuty.siteId
                } else {
                    unconfirmed?.siteId ?: if (savedIn != null && overrideAsk != null) savedIn.siteId else null
                }
        val savedShifts = disk.savedShifts
        val names = SessionSiteRules.namesOf(savedShifts?.shifts)
        val card =
            if (profile != null) {
                credentials.prefs.getString("credential_card", null)
                    ?.let { stored ->
                        runCatching {
                            val decoded = Json.decodeFromString(StoredCredentialCard.serializer(), stored)
                            val credential = decoded.credential
                            GuardCredentialCard(
                                GuardCredential(
                                    credential.id,
                                    credential.type,
                                    credential.number,
                                    credential.issuer,
                                    credential.issuedOn,
                                    credential.expiresOn,
                                    credential.revoked,
                                ),
                                decoded.fetchedAtMillis,
                                decoded.stale,
                            )
                        }.getOrNull()
                    }?.copy()
            } else {
                null
            }
        // A profile whose site list holds no usable id has no building to work in.
        val siteNotice =
            if (profile != null && profile.siteIds.all { it.isBlank() }) "Tu sesión no tiene edificio asignado" else null
        // Counts, SOS alerts, acks and pending tasks carry over only while signed in; sign-out
        // empties them.
        var state =
            DutyUiState(
                dutyFix = DutyLocationFeed.latest.value,
                siteNotice = siteNotice,
                queue = if (profile == null) QueueCounts.Empty else previous.queue.reduce(QueueChange.PatrolReset),
                queueUnread = if (profile != null) previous.queueUnread - QueueSource.StartupDisk else emptySet(),
                postOrderAckRecords = if (profile == null) emptyList() else previous.postOrderAckRecords,
                mediaOutboxAttention = if (profile == null) 0 else previous.mediaOutboxAttention,
                nfc = previous.nfc,
                displayName = profile?.displayName,
                credentialCard = card,
                site = profile?.let { SessionSiteRules.resolve(it.siteIds, savedShifts?.sites, siteId, names) },
                siteOptions = profile?.let { SessionSiteRules.options(it.siteIds, savedShifts?.sites, names) } ?: emptyList(),
                signedIn = profile != null,
                residentSosAlerts = if (profile == null) emptyList() else previous.residentSosAlerts,
                sosDetailsPending = if (profile == null) 0 else previous.sosDetailsPending,
                pendingTaskInstanceIds = if (profile == null) emptySet() else previous.pendingTaskInstanceIds,
                shiftsRead = if (profile != null) ShiftsRead.Loading else ShiftsRead.Server,
            )
        // A restored pending clock-out also schedules an outbox flush.
        if (pendingOut != null) {
            OutboxFlushWorker.enqueue(getApplication<Application>(), apiBase)
        }
        // The order of these branches is the rule: a pending clock-out beats an open duty, an open
        // duty beats an unconfirmed clock-in, and the override ask is shown only when none of them
        // applies.
        state =
            when {
                pendingOut != null ->
                    state.withoutDutyWork().copy(
                        session = pendingOut,
                        sessionError = null,
                        statusMessage = "Salida sin confirmar. Ya no compartes tu ubicación.",
                        siteNotice = null,
                        siteNoticeBlocking = false,
                    )
                // The shift id is built from the session id: session "77" gives "shift-77".
                openDuty != null ->
                    state.copy(
                        session =
                            DutySession.Active(
                                "shift-" + openDuty.sessionId,
                                openDuty.siteId,
                                gpsOn = DutyLocationService.runningNow,
                                serverSessionId = openDuty.sessionId,
                            ),
                        sessionError = null,
                        statusMessage = "Turno retomado en el teléfono. Aún sin confirmar.",
                    )
                unconfirmed != null ->
                    state.copy(
                        session = unconfirmed,
                        sessionError = null,
                        sending = false,
                        statusMessage = null,
                        siteNotice = null,
                        siteNoticeBlocking = false,
                    )
                overrideAsk != null -> state.copy(overrideAsk = overrideAsk)
                else -> state
            }
        _state.value = state
        // Start a fresh face-offer bracket for this identity.
        offeredRecord = null
        offeredFace = FacePayload.None
        faceGate = FaceGateState.Armed(disk.facePolicy)
        refreshFence(null)
        if (profile != null) {
            loadSessionSite(profile)
            loadCredentialCard(profile)
        }
        // This is true only when an open duty was restored.
        restoredUnconfirmed = openDuty != null
        if (openDuty != null) {
            loadCurrentPostOrder()
            refreshPorter()
            val resumed = disk.resumed
            // The resumed round is restored only if it matches both the open duty's session and
            // its site.
            if (resumed != null && resumed.dutySessionId == openDuty.sessionId && resumed.siteId == openDuty.siteId) {
                publishResumedRound(resumed, disk.resumedRoute)
                resumeLoadedRound(resumed, openDuty.sessionId, openDuty.siteId)
            }
            // A clock-in that waits on an override is not posted again.
            savedIn?.takeIf { it.overrideReason == null }?.let { postEnterDuty(it) }
        }
        // Unlike the open-duty path, the resumed round is published here without matching it to a
        // session. The clock-in is then posted again.
        if (unconfirmed != null && savedIn != null) {
            disk.resumed?.let { publishResumedRound(it, disk.resumedRoute) }
            restoreHeldRound(savedIn.shiftId)
            postEnterDuty(savedIn)
        }
        if (overrideAsk is OverrideAsk.Waiting) {
            // The wait is launched in the view model scope, so profile handling does not block on
            // the answer.
            viewModelScope.launch { awaitOverrideDecision() }
        }
        if (profile != null) refreshHeldUnsent()
        // The GPS notice was cleared at the start, so the latest fix status is replayed into the
        // new state.
        DutyLocationFeed.status.value?.let { onGpsFix(it) }
        // This is set last, so observers see it only after the whole restore has run.
        profileApplied.value = true
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun onAbandonedReports(pair: Pair<*, *>) {
        // A queued report whose id is not in the set and is gone from the incident outbox is confirmed,
        // with the photo its media rows resolve to.
        val eventId = pair.first as String
        val abandoned = pair.second as Set<String>
        for (kind in ReportKind.entries) {
            val id = reportId(SosStep.report(_state.value, kind)) ?: continue
            if (id in abandoned) continue
            // If the outbox lookup fails, the report counts as still queued, so an error never
            // confirms a report.
            val stillQueued = runCatching { incidentOutbox.contains(id, eventId) }.getOrDefault(true)
            if (stillQueued) continue
            val photo =
                runCatching { RutDots.photoOf(mediaOutbox.forOwner(eventId, id)) }
                    .getOrDefault(ReportPhoto.None)
            _state.update { state ->
                val send =
                    SosStep.report(state, kind).let {
                        // The send is read again inside the update and confirmed only if it still
                        // carries the same id, so a send that changed since the check above is
                        // kept.
                        if (reportId(it) == id) ReportSend.Confirmed(id, photo) else it
                    }
                // Each report kind's send is stored in its own field.
                when (kind) {
                    ReportKind.Observation -> state.copy(observationReport = send)
                    ReportKind.Incident -> state.copy(incidentReport = send)
                }
            }
        }
    }

    /**
     * Only these three sends carry an id here; any other send is skipped by the loop.
     */
    private fun reportId(send: ReportSend): String? =
        when (send) {
            is ReportSend.Queued -> send.id
            is ReportSend.FailedRetrying -> send.id
            is ReportSend.NeedsAttention -> send.id
            else -> null
        }

    private suspend fun onPostOrderSite(siteId: String) {
        // The stored number is read off the main thread before the state update. A post order for
        // another site is ignored.
        val storedPhone = withContext(Dispatchers.IO) { storedSiteValue(siteId) }
        _state.update { state ->
            val fromOrder =
                state.postOrder?.takeIf { it.siteId == siteId }?.let {
                    CentralPhoneRules
                        .fromPostOrder(it.body)
                }
            state.copy(centralPhone = fromOrder ?: storedPhone)
        }
    }

    /** A 401 ends the session: the bearer is dropped and the sign-in screen says why. */
    private fun refreshSession() {
        credentials.expire(accountId(), _state.value.session is DutySession.Active)
    }

    /** The shift's tasks from the server, for the open duty. */
    fun refreshTasks() {
        val sessionId = (ownedDuty() as? WorkingShift.Open)?.duty?.serverSessionId ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { refreshTasksResult(sessionId) }
            if (result is ApiResult.Ok) {
                _state.update { state ->
                    state.copy(
                        tasks = result.value.map {
                            TaskInstance(
                                it.id, it.taskId, it.siteId, it.title, it.instructions, it.dueAt,
                                if (it.status == "completed") TaskStatus.Completed else TaskStatus.Pending,
                                it.completedAt, it.photoUri,
                            )
                        },
                    )
                }
            }
        }
    }

    /** The dispatch inbox; a failed read keeps the list and marks it stale. */
    suspend fun refreshDispatches() {
        val result = withContext(Dispatchers.IO) { getDispatchInbox() }
        _state.update {
            when (result) {
                is ApiResult.Ok -> it.copy(dispatches = result.value.dispatches, dispatchInboxStale = false)
                is ApiResult.Err -> it.copy(dispatchInboxStale = true)
            }
        }
    }

    /** The rounds assigned to this guard. */
    suspend fun refreshMyRounds() {
        val result = withContext(Dispatchers.IO) { fetchMyRoundsResult(this@DutyViewModel) }
        if (result is ApiResult.Ok) _state.update { it.copy(myRounds = result.value.rounds) }
    }

    /** After the live channel connects or a household changes, the household is read again. */
    private suspend fun handleConnected() {
        refreshHouseholdIfOwned()
    }

    /** While on duty, a heartbeat goes to the server every five minutes. */
    private suspend fun runDutyHeartbeat() {
        while (true) {
            HeartbeatWorker.enqueue(getApplication(), needsNetwork = true)
            delay(300_000L)
        }
    }

    /** Shows how many GPS points were discarded for a few seconds. */
    private suspend fun showGpsDiscardedNotice() {
        val notice = "Se descartaron ${_state.value.gpsDiscarded} puntos GPS poco precisos."
        _state.update { it.copy(gpsNotice = notice) }
        delay(6_000L)
        _state.update { if (it.gpsNotice == notice) it.copy(gpsNotice = null) else it }
    }

    /** The enter-duty record of [owner] is gone with the shift the server closed. */
    private fun endShiftClosedByServerBlock(owner: String) {
        runCatching { if (owner.isNotBlank()) enterDutyEvents.fileFor(owner).delete() }
    }

    /** A closed shift no longer needs the GPS watchdog. */
    private fun endShiftClosedByServerBlock3() {
        DutyGpsWatchdog.cancel(getApplication())
    }

    /** The server hears at once that the phone left duty. */
    private fun endShiftClosedByServerBlock4() {
        HeartbeatWorker.sendIfChanged(getApplication())
    }

    /** Saves the post order state of [siteId] for [account]; a null order records that the site has none. */
    internal fun savePostOrderState(account: String, siteId: String, order: PostOrder?) {
        savedPostOrders.save(account, SavedPostOrder(siteId, order, System.currentTimeMillis()))
    }

    /** The guard's credential card from the server, stored for the clock-in gate. */
    private fun loadCredentialCard(profile: GuardProfile) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { api.myCredentials() }
            if (!stillSignedIn(profile) || result !is ApiResult.Ok) return@launch
            val dto = result.value.credential ?: result.value.credentials.firstOrNull() ?: return@launch
            val stored = StoredCredential(dto.id, dto.type ?: dto.credentialType, dto.number, dto.issuer, dto.issuedOn, dto.expiresOn, dto.revoked)
            val now = System.currentTimeMillis()
            credentials.prefs.edit()
                .putString("credential_card", Json.encodeToString(StoredCredentialCard.serializer(), StoredCredentialCard(stored, now, false)))
                .apply()
            _state.update {
                it.copy(
                    credentialCard = GuardCredentialCard(
                        GuardCredential(stored.id, stored.type, stored.number, stored.issuer, stored.issuedOn, stored.expiresOn, stored.revoked),
                        now,
                        false,
                    ),
                )
            }
        }
    }

    /** The duty ended: work of the shift leaves the screen. */
    private fun DutyUiState.withoutDutyWork(): DutyUiState = copy(
        patrol = null,
        route = null,
        pendingCheckpoint = null,
        pendingActionForm = null,
        pendingGpsMark = null,
        pendingScan = null,
        tasks = emptyList(),
        dispatches = emptyList(),
    )

    /** The clock-out could not be stored on the phone, so nothing changed. */
    private fun DutyUiState.clockOutSaveFailed(@Suppress("UNUSED_PARAMETER") pending: DutySession.ClockOutPending): DutyUiState =
        copy(errorMessage = "No se pudo guardar la salida. Intenta de nuevo.", busy = false)

    /** A fix is being asked for. */
    private fun fixRequested(state: DutyUiState): DutyUiState = state.copy(locating = true, locationNotice = null)

    /** The fence line for [fix] against the site's circle. */
    private fun updatedFenceLabel(state: DutyUiState, fix: GeoPoint?): String {
        val geofence = state.site?.geofence ?: return "Sin sitio seleccionado"
        if (fix == null) return "Esperando ubicación"
        val meters = Geofence.distanceMeters(geofence.center, fix).roundToInt()
        return if (geofence.contains(fix)) "Dentro del sitio" else "Fuera del sitio ($meters m)"
    }

    /** After a drain, an empty queue records the time of the last full sync. */
    private fun withQueueSettled(state: DutyUiState): DutyUiState =
        if (state.queuePending == 0) {
            state.copy(lastSuccessfulSyncAtEpochMs = System.currentTimeMillis(), queueOldestPendingAtEpochMs = null)
        } else {
            state
        }

    /** A post order that needs no acknowledgement drops a failed-acknowledgement message. */
    private fun withAckNoticeSettled(state: DutyUiState): DutyUiState =
        if (state.canAcknowledgeOrder) state else state.copy(postOrderError = null)

    /** Sets the pending records of [kind] shown in "Por enviar". */
    private fun DutyUiState.withRecords(kind: QueueKind, records: List<QueuedRecord>): DutyUiState =
        copy(queuedByKind = queuedByKind + (kind to records))

    /** Central's stamp from a reply: who and when; none without a readable time. */
    private fun stamp(by: String?, at: String?): SosStamp? =
        at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }?.let { SosStamp(by, it) }

    /**
     * The fix clock-in asked for ([beginEnterDuty] set `locating`): the enter-duty record is sealed
     * at it; outside the site's circle, without an approved override, it needs one. A face gate
     * that is gathering a capture gets the record; otherwise it is stored and sent, or offered for
     * an override.
     */
    internal fun onEnterDutyFix(point: GeoPoint) {
        _state.update { it.copy(locating = false, locationNotice = null, lastFix = point, fenceLabel = updatedFenceLabel(it, point)) }
        val state = _state.value
        val site = state.site
        val shift = state.assignedShift
        val approved = state.overrideAsk as? OverrideAsk.Approved
        val prepared = when {
            site == null -> EnterDutyPrepare.Rejected("Elige un sitio para empezar el turno.")
            shift == null -> EnterDutyPrepare.Rejected(state.noShiftError() ?: "No tienes un turno asignado.")
            else -> {
                val record = EnterDutyRecord(
                    accountId(), UUID.randomUUID().toString(), site.id, shift.id, point.latitude, point.longitude,
                    null, approved?.requestId, System.currentTimeMillis(),
                )
                val inside = site.geofence?.contains(point) ?: true
                if (inside || approved != null) {
                    EnterDutyPrepare.Ready(record)
                } else {
                    EnterDutyPrepare.NeedsOverride("Estás fuera del radio del sitio.", record)
                }
            }
        }
        if (faceGate is FaceGateState.Gathering) {
            face(FaceEvent.Fixed(prepared))
            return
        }
        when (prepared) {
            is EnterDutyPrepare.Ready ->
                if (rememberEnterDuty(prepared.record) && rememberFace(prepared.record, FacePayload.None)) {
                    postEnterDuty(prepared.record)
                }
            is EnterDutyPrepare.NeedsOverride -> {
                offeredRecord = prepared.record
                offeredFace = FacePayload.None
                _state.update { it.copy(overrideAsk = OverrideAsk.Offered(prepared.why)) }
            }
            is EnterDutyPrepare.Rejected -> _state.update { it.copy(errorMessage = prepared.reason) }
        }
    }

    // Actions of the duty screen without their own file: the compiled action classes
    // (DutyViewModelAction, DutyActions) held their only copy.

    /** The guard picks this session's site among the options the profile allows. */
    fun chooseSite(siteId: String) {
        _state.update { state ->
            val site = state.siteOptions.firstOrNull { it.id == siteId } ?: return@update state
            state.copy(site = site, fenceLabel = updatedFenceLabel(state.copy(site = site), state.lastFix))
        }
    }

    /**
     * Starts a round at the duty's site: never over one in progress or closing, nor while the
     * post order blocks it. A site with one route starts it; with several the guard picks one.
     */
    fun startPatrol() {
        val duty = requireDuty("iniciar la ronda") ?: return
        val existing = _state.value.patrol
        if (existing?.state == PatrolSessionState.InProgress || existing?.state == PatrolSessionState.Closing) return
        _state.value.patrolOrderBlock?.let { block ->
            _state.update { it.copy(errorMessage = block) }
            return
        }
        viewModelScope.launch {
            when (val routes = withContext(Dispatchers.IO) { api.listSiteRoutes(duty.siteId) }) {
                is ApiResult.Ok -> when (routes.value.size) {
                    0 -> _state.update { it.copy(errorMessage = "Este sitio no tiene rondas.") }
                    1 -> beginPatrol(duty.siteId, routes.value.first())
                    else -> _state.update {
                        // Each route shows the time of its next pending round.
                        val times = it.myRounds.filter { r -> r.status == "pending" }.sortedBy { r -> r.scheduledAt }.distinctBy { r -> r.routeId }
                        it.copy(roundPicker = RoundPicker(routes.value, routes.value.associate { r -> r.id to r.name }, times.mapNotNull { r -> timeOfDay(r.scheduledAt)?.let { t -> r.routeId to t } }.toMap()))
                    }
                }
                is ApiResult.Err -> _state.update {
                    it.copy(errorMessage = GuardErrorText.sentence(GuardOp.PatrolStart, routes.status, routes.message))
                }
            }
        }
    }

    /** Confirms the checkpoint form: every required item must be answered. */
    fun confirmForm() {
        val form = _state.value.pendingActionForm ?: return
        val checkpoint = _state.value.pendingCheckpoint ?: return
        val missing = form.items.filter { it.required && !it.checked }.map { it.label }
        if (missing.isNotEmpty()) {
            _state.update { it.copy(actionError = "Faltan ítems requeridos: " + missing.joinToString()) }
            return
        }
        val state = _state.value
        viewModelScope.launch {
            confirmActionForm(
                this@DutyViewModel,
                state.pendingGpsMark,
                checkpoint,
                CheckpointActionFormLogic.encodeAnswersJson(form),
                state.pendingScan ?: checkpoint.qrPayload,
                state.pendingPreferNfc,
                form,
            )
        }
    }

    /** Opens the camera for one more report photo: up to two extra, once the main photo exists. */
    fun addMorePhotos() {
        val current = _state.value
        if (!current.busy && current.incidentPhoto != null && current.reportMorePhotos.size < 2) {
            _state.update { it.copy(errorMessage = null, incidentCameraOpen = true, incidentCameraForMore = true) }
        }
    }

    /** Asks a supervisor to let the offered clock-in through, for [reason]. */
    fun requestOverride(reason: String) {
        val record = offeredRecord ?: return
        if (reason.isBlank()) return
        sendOverrideAsk(offeredFace, record.copy(overrideReason = reason.trim()), UUID.randomUUID().toString())
    }

    /** First press of SOS: arms it for confirmation until the gate's deadline. */
    fun armSos() {
        val duty = requireDuty("enviar SOS") ?: return
        val armed = ArmedSos(duty.siteId, (duty as? WorkingShift.Open)?.duty?.serverSessionId)
        val decision = sosConfirmationGate.request(System.currentTimeMillis(), armed.dutySessionId)
        if (decision is SosConfirmationDecision.ConfirmationRequired) {
            armedSos = armed
            _state.update { it.copy(errorMessage = null, sos = it.sos.copy(step = SosStep.Confirming(decision.deadlineEpochMs))) }
            sosExpireJob?.cancel()
            sosExpireJob = viewModelScope.launch { expireSos(decision.deadlineEpochMs) }
        }
    }

    /** Second press within the window: the armed SOS is sent once. */
    fun sendArmedSos() {
        val armed = armedSos ?: return
        if (_state.value.sos.step !is SosStep.Confirming) return
        val nowMs = System.currentTimeMillis()
        if (sosConfirmationGate.request(nowMs, armed.dutySessionId) !is SosConfirmationDecision.Confirmed) {
            disarmSos()
            _state.update { it.copy(sos = it.sos.copy(step = SosStep.Expired)) }
            return
        }
        sosExpireJob?.cancel()
        sosExpireJob = null
        armedSos = null
        countForPilot("events_sos")
        val sessionId = (ownedDuty() as? WorkingShift.Open)?.duty?.takeIf { it.siteId == armed.siteId }?.serverSessionId
            ?: armed.dutySessionId
        val state = _state.value
        val (lat, lng) = IncidentFactory.gpsIfOnDuty(state.session, DutyLocationFeed.recent(SystemClock.elapsedRealtimeNanos(), 120_000_000_000L))
        val draft = IncidentDraft(
            localId = IncidentFactory.newLocalId("sos"),
            siteId = armed.siteId,
            dutySessionId = sessionId,
            title = "SOS",
            severity = IncidentSeverity.Sos,
            kind = IncidentKind.Sos,
            photoAttached = false,
            photo = null,
            notes = "",
            lat = lat,
            lng = lng,
            createdAtEpochMs = nowMs,
        )
        _state.update {
            it.copy(
                errorMessage = null,
                sos = GuardSosState(last = SentSos(draft.localId, SosDelivery.Sending, null, null, null, false)),
                sosSent = it.sosSent + 1,
            )
        }
        val account = accountId()
        viewModelScope.launch { confirmSos(draft, account) }
    }

    /** Cancels an SOS that waits for its confirmation. */
    fun cancelSos() {
        if (_state.value.sos.step !is SosStep.Confirming) return
        disarmSos()
        _state.update { it.copy(sos = it.sos.copy(step = SosStep.Cancelled)) }
    }

    /** Whether this phone has an NFC radio and whether it is on. */
    fun setNfcRadio(radio: NfcRadio) {
        _state.update { it.copy(nfc = radio) }
    }

    /** The round's next checkpoint, while a round is in progress. */
    private fun nextPoint(): Checkpoint? {
        val route = ownedRoute() ?: return null
        val patrol = _state.value.patrol?.takeIf { it.state == PatrolSessionState.InProgress } ?: return null
        return patrol.nextCheckpoint(route)
    }

    /**
     * Marks the next checkpoint by GPS: a fix of the last 20 s that is real and valid is needed,
     * else a reason is asked; a fix outside the point's radius asks for confirmation first.
     */
    fun markNextPoint() {
        val next = nextPoint() ?: run {
            _state.update { it.copy(errorMessage = "No hay un punto por marcar") }
            return
        }
        val fix = DutyLocationFeed.recent(SystemClock.elapsedRealtimeNanos(), 20_000_000_000L)
        if (fix == null || fix.mocked || !isValid(fix)) {
            _state.update { it.copy(errorMessage = null, reasonPrompt = ReasonPrompt(next.id, next.name, ReasonPromptKind.NoFix)) }
            return
        }
        val plan = GpsMarkPlan.WithFix(fix.latitude, fix.longitude, fix.accuracyM?.takeIf { it >= 0 }, fix.recordedAtEpochMs.takeIf { it > 0 })
        val radius = next.radiusM?.takeIf { it > 0 }
        val distance = if (next.lat != null && next.lng != null) Geofence.distanceMeters(GeoPoint(next.lat, next.lng), fix) else null
        if (radius != null && distance != null && distance > radius) {
            farMarkPlan = plan
            _state.update { it.copy(errorMessage = null, farFromPoint = FarFromPoint(next.id, next.name, distance, radius)) }
            return
        }
        viewModelScope.launch { markGpsPoint(next, plan) }
    }

    /** Marks the point flagged as far, with the fix it was flagged with, if it is still the next one. */
    fun markFarAnyway() {
        val far = _state.value.farFromPoint ?: return
        val plan = farMarkPlan
        _state.update { it.copy(farFromPoint = null) }
        farMarkPlan = null
        val next = nextPoint()
        if (plan == null || next == null || next.id != far.checkpointId) return
        viewModelScope.launch { markFarPoint(next, plan) }
    }

    /** The reason given for marking the next point without a fix. */
    fun markWithoutFix(reason: String) {
        val prompt = _state.value.reasonPrompt ?: return
        val next = nextPoint()?.takeIf { it.id == prompt.checkpointId } ?: return
        if (reason.isBlank()) return
        _state.update { it.copy(reasonPrompt = null) }
        viewModelScope.launch { startGpsMark(next, GpsMarkPlan.NeedsReason, reason.trim()) }
    }

    /** Sends again a round close stuck in Closing: its queued rows are cleared and the queue is sent. */
    fun retryRoundClose() {
        val current = _state.value.patrol?.takeIf { it.state == PatrolSessionState.Closing } ?: return
        viewModelScope.launch {
            outbox.clear(current.id, accountId())
            sendQueued(true)
        }
    }

    /**
     * An incident report of the duty: queued in the incident outbox with its photos in the media
     * outbox, then the queue is sent; the report's send state follows it.
     */
    fun reportIncident(title: String, notes: String, type: String, photos: List<CapturedPhoto>) {
        val duty = requireDuty("reportar") ?: return
        val state = _state.value
        val draft = IncidentFactory.report(
            duty.siteId,
            (duty as? WorkingShift.Open)?.duty?.serverSessionId,
            state.session,
            state.lastFix,
            title,
            notes,
            photos.firstOrNull(),
            System.currentTimeMillis(),
            type.takeIf { it.isNotBlank() },
        )
        val account = accountId()
        _state.update { it.copy(incidentReport = ReportSend.Draft(saving = true)) }
        viewModelScope.launch {
            val queued = withContext(Dispatchers.IO) {
                runCatching {
                    enqueueIncident(draft, "incident", account, true).also { ok ->
                        if (ok) photos.forEach { queuePhoto(it, draft.localId, duty.siteId, account) }
                    }
                }.getOrDefault(false)
            }
            _state.update {
                it.copy(
                    incidentReport = if (queued) ReportSend.Queued(draft.localId) else ReportSend.NeedsAttention(null, SendProblem.NotSaved),
                    incidentPhoto = if (queued) null else it.incidentPhoto,
                    reportMorePhotos = if (queued) emptyList() else it.reportMorePhotos,
                )
            }
            if (queued) sendQueued(true)
        }
    }

    /** Completes the shift's task [instanceId]: its completion is queued, then sent; one at a time per task. */
    fun completeTask(instanceId: String) {
        val task = _state.value.tasks.firstOrNull { it.id == instanceId } ?: return
        if (!taskCompletionsInFlight.add(instanceId)) return
        val item = com.ralbedor.guard.n1.outbox.TaskOutboxItem(UUID.randomUUID().toString(), instanceId, null, System.currentTimeMillis(), accountId())
        viewModelScope.launch { completeTask(this@DutyViewModel, instanceId, item, task) }
    }
}
