package com.ralbedor.guard.n1.ui

import android.app.Application
import android.content.Context
import androidx.emoji2.text.MetadataRepo
import androidx.fragment.app.BackStackRecord
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.`RoomDatabase$$ExternalSyntheticLambda0`
import androidx.work.impl.WorkerWrapper

import com.google.android.gms.dynamite.zze
import com.google.android.gms.internal.mlkit_vision_common.zzil
import com.google.android.gms.internal.mlkit_vision_common.zzjl
import com.google.android.gms.internal.mlkit_vision_common.zzjn
import com.google.android.gms.internal.mlkit_vision_common.zzkb
import com.google.firebase.messaging.Store
import com.ralbedor.guard.n1.assistant.AssistantRepository
import com.ralbedor.guard.n1.evidence.PhotoStore
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.face.FaceAttachmentStore
import com.ralbedor.guard.n1.face.FaceGateState
import com.ralbedor.guard.n1.face.FacePayload
import com.ralbedor.guard.n1.face.FacePolicy
import com.ralbedor.guard.n1.face.FacePolicyCache
import com.ralbedor.guard.n1.location.DutyLocationFeed
import com.ralbedor.guard.n1.logbook.LogbookViewModel
import com.ralbedor.guard.n1.notices.NoticeStore
import com.ralbedor.guard.n1.notices.NoticesUiState
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.FilePositionQuarantine
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.outbox.HouseholdEditOutboxRepository
import com.ralbedor.guard.n1.outbox.IncidentOutboxRepository
import com.ralbedor.guard.n1.outbox.`LogbookNoteOutboxRepository$Companion$create$1`
import com.ralbedor.guard.n1.outbox.MediaCounts
import com.ralbedor.guard.n1.outbox.PositionOutboxRepository
import com.ralbedor.guard.n1.outbox.SosDetailsOutboxRepository
import com.ralbedor.guard.n1.parcel.`ParcelBook$$ExternalSyntheticLambda1`
import com.ralbedor.guard.n1.parcel.ParcelDeskViewModel
import com.ralbedor.guard.n1.patrol.PatrolSessionStore
import com.ralbedor.guard.n1.patrol.PendingRoundStarts
import com.ralbedor.guard.n1.patrol.SiteRoundsStore
import com.ralbedor.guard.n1.porter.PorteriaViewModel
import com.ralbedor.guard.n1.postorder.PostOrderStore
import com.ralbedor.guard.n1.resident.ResidentRequestViewModel
import com.ralbedor.guard.n1.residentsos.ResidentSosAlertRepository
import com.ralbedor.guard.n1.scan.`NfcHelper$$ExternalSyntheticLambda1`
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.threads.ThreadRepository
import com.ralbedor.guard.n1.ui.simple.`DeliveryEntryKt$$ExternalSyntheticLambda0`
import io.sentry.CombinedScopeView
import io.sentry.DiagnosticLogger
import io.sentry.JsonObjectSerializer
import io.sentry.JsonObjectWriter
import io.sentry.RequestDetails
import io.sentry.Scope
import io.sentry.SentryEnvelope

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.`FlowKt__MergeKt$mapLatest$1`
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SafeFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

import okhttp3.ConnectionPool
import okhttp3.Dispatcher

class DutyViewModel(app: Application) : AndroidViewModel(app) {
    val _state: MutableStateFlow<DutyUiState>
    val radiusWatch: BackStackRecord
    val state: StateFlow<DutyUiState>
    val apiBase: String
    val startupDiskDispatcher: CoroutineDispatcher
    val outbox: CheckpointOutboxRepository
    val incidentOutbox: IncidentOutboxRepository
    val mediaOutbox: JsonObjectSerializer
    val sosDetails: SosDetailsOutboxRepository
    val postOrderAckOutbox: JsonObjectSerializer
    val porterOutbox: CombinedScopeView
    val parcelOutbox: ConnectionPool
    val residentRequestOutbox: ConnectionPool
    val logbookOutbox: Dispatcher
    val logbookNotes: Scope.SessionPair
    val logbookEdits: ConnectionPool
    val householdEdits: HouseholdEditOutboxRepository
    val taskOutbox: JsonObjectSerializer
    val taskCompletionsInFlight: LinkedHashSet<String>
    val positionOutbox: PositionOutboxRepository
    val positionQuarantine: FilePositionQuarantine
    val buildingNotices: WorkerWrapper.Builder
    val porteria: PorteriaViewModel
    val parcelDesk: ParcelDeskViewModel
    val residentDesk: ResidentRequestViewModel
    val shiftNotes: AssistantRepository
    val logbookDesk: LogbookViewModel
    val residentSos: ResidentSosAlertRepository
    val threads: ThreadRepository
    val centralPhones: FacePolicyCache
    val savedPostOrders: PostOrderStore
    val sosConfirmationGate: JsonObjectWriter
    var offeredFace: FacePayload
    var faceGate: FaceGateState
    val credentials: GuardCredentialStore
    var lastAccountId: String
    val sessionProfile: Flow<Any?>
    val pendingClockOuts: PendingClockOutStore
    val savedShifts: SavedShiftsStore
    val screenVisible: MutableStateFlow<Boolean>
    val inboxLive: MutableStateFlow<Boolean>
    val readSosCentralNow: MutableStateFlow<Int>
    val enterDutyEvents: EnterDutyClientEventStore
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
    val integrity by lazy(`SosPanelKt$$ExternalSyntheticLambda8`(17, app, this))
    val profileApplied: MutableStateFlow<Boolean>
    val faceActions: FaceActions
    val onlineIdReader: RequestDetails

    init {
        // toSet returns an insertion-ordered set, so queueOrder starts with every QueueSource in
        // declaration order.
        _state = MutableStateFlow(
            DutyUiState(queueCounts = QueueCounts.Unread, queueOrder = QueueSource.entries.toSet())
        )
        radiusWatch = BackStackRecord(3)
        // Observers read this read-only view, and writes go through _state.
        state = _state.asStateFlow()
        apiBase = "https://api.dutyservice.example"
        // Dispatchers.IO keeps startup file and database reads off the main thread.
        startupDiskDispatcher = Dispatchers.IO
        outbox = zzjl.create(app)
        incidentOutbox = zzjn.create(app)
        mediaOutbox = JsonObjectSerializer(GuardDatabase.get(app).mediaOutboxDao())
        sosDetails = SosDetailsOutboxRepository(GuardDatabase.get(app))
        postOrderAckOutbox = JsonObjectSerializer(GuardDatabase.get(app).postOrderAckOutboxDao())
        porterOutbox = CombinedScopeView(
            GuardDatabase.get(app).porterEventDao(),
            JsonObjectSerializer(GuardDatabase.get(app).mediaOutboxDao()),
            `DeliveryEntryKt$$ExternalSyntheticLambda0`(app, 4),
        )
        parcelOutbox = ConnectionPool(GuardDatabase.get(app).parcelEventDao())
        residentRequestOutbox = ConnectionPool(GuardDatabase.get(app).residentRequestDao())

        // One PhotoStore instance backs both the lambda and the bound delete reference given to
        // logbookOutbox.
        val photos = PhotoStore(app)
        logbookOutbox = Dispatcher(
            GuardDatabase.get(app).logbookEventDao(),
            `RoomDatabase$$ExternalSyntheticLambda0`(7, photos),
            photos::delete,
            app.cacheDir,
        )

        val database = GuardDatabase.get(app)
        val logbookEventDao = database.logbookEventDao()
        val logbookNoteDao = database.logbookNoteDao()
        logbookNotes = Scope.SessionPair(
            logbookNoteDao,
            `LogbookNoteOutboxRepository$Companion$create$1`(logbookEventDao, null),
        )
        logbookEdits = ConnectionPool(GuardDatabase.get(app).logbookEditDao())
        householdEdits = HouseholdEditOutboxRepository(GuardDatabase.get(app).householdEditDao())
        taskOutbox = JsonObjectSerializer(GuardDatabase.get(app).taskOutboxDao())
        // Keeps strings in insertion order. Adding one already present leaves the set unchanged.
        taskCompletionsInFlight = LinkedHashSet()

        val positionDao = GuardDatabase.get(app).positionOutboxDao()
        positionOutbox = PositionOutboxRepository(
            positionDao,
            FilePositionQuarantine.get(app),
            FacePolicyCache(app as Context),
            Store(app, 2),
        )
        // This comes from the same get(app) call as the quarantine handed to positionOutbox above.
        positionQuarantine = FilePositionQuarantine.get(app)

        // Building notices: the porter-unit list feeds the notice store's sync.
        val unitNotices = NoticeStore(File(app.filesDir, "porter-units"), 1)
        val noticeFeed = ConnectionPool(7, `DutyViewModel$$ExternalSyntheticLambda0`(this, 9))
        val buildingNoticeStore = NoticeStore(File(app.filesDir, "building-notices"), 0)
        val onNoticesChanged = `DutyViewModel$$ExternalSyntheticLambda0`(this, 2)
        val noticeClock = `DutyScreenKt$$ExternalSyntheticLambda6`(9)
        // Every builder field is set before the builder is published as buildingNotices. Notice
        // state is written through noticesState and read through tags.
        val builder = WorkerWrapper.Builder(0)
        builder.configuration = noticeFeed
        builder.workTaskExecutor = buildingNoticeStore
        builder.foregroundProcessor = onNoticesChanged
        builder.workDatabase = noticeClock
        val noticesState = MutableStateFlow(NoticesUiState(7, null, null))
        builder.workSpec = noticesState
        builder.tags = noticesState.asStateFlow()
        // A fresh, unlocked Mutex owned by this builder alone.
        builder.appContext = Mutex()
        buildingNotices = builder

        val blockedStore = DiagnosticLogger(File(app.filesDir, "porter-blocked"))
        val porterSync = JsonObjectSerializer(19, `DutyViewModel$$ExternalSyntheticLambda0`(this, 12))
        val gateStore = JsonObjectWriter(File(app.filesDir, "porter-gate"))
        val householdStore = CombinedScopeView(File(app.filesDir, "porter-household"))
        // Android excludes noBackupFilesDir from automatic backup, so the porter book is never
        // restored from a backup.
        val bookDir = File(app.applicationContext.noBackupFilesDir, "porter-book")
        val bookPair = Scope.SessionPair(app, 18)
        val bookJson = Json(builderAction = `NfcHelper$$ExternalSyntheticLambda1`(18))
        val book = MetadataRepo()
        book.mMetadataList = bookDir
        book.mEmojiCharArray = bookPair
        book.mRootNode = bookJson
        // The book file sits inside bookDir, so both share the no-backup location.
        book.mTypeface = File(bookDir, "book")
        // unitNotices is the same instance later given to parcelDesk and residentDesk, so all
        // three desks read one porter-unit list.
        porteria = PorteriaViewModel(
            porterOutbox,
            unitNotices,
            blockedStore,
            porterSync,
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 14),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 15),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 17),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 18),
            gateStore,
            householdStore,
            book,
            ConnectionPool(11, this),
        )

        val parcelSync = JsonObjectSerializer(18, `DutyViewModel$$ExternalSyntheticLambda0`(this, 19))
        val handedFile = File(app.filesDir, "parcel-handed")
        val handedJson = Json(builderAction = `ParcelBook$$ExternalSyntheticLambda1`(25))
        val handed = SentryEnvelope()
        handed.header = handedFile
        handed.items = handedJson
        parcelDesk = ParcelDeskViewModel(
            parcelOutbox,
            unitNotices,
            parcelSync,
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 20),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 11),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 13),
            `DutyScreenKt$$ExternalSyntheticLambda6`(11),
            `DutyScreenKt$$ExternalSyntheticLambda6`(12),
            handed,
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 21),
        )

        val residentSync = JsonObjectSerializer(20, `DutyViewModel$$ExternalSyntheticLambda0`(this, 22))
        residentDesk = ResidentRequestViewModel(
            residentRequestOutbox,
            unitNotices,
            residentSync,
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 23),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 24),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 1),
            `DutyScreenKt$$ExternalSyntheticLambda6`(5),
            `DutyScreenKt$$ExternalSyntheticLambda6`(6),
        )

        shiftNotes = AssistantRepository(JsonObjectSerializer(12, `DutyViewModel$$ExternalSyntheticLambda0`(this, 3)))

        val logbookSync = JsonObjectSerializer(13, `DutyViewModel$$ExternalSyntheticLambda0`(this, 4))
        logbookDesk = LogbookViewModel(
            logbookOutbox,
            logbookSync,
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 5),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 6),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 7),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 8),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 10),
            `DutyViewModel$logbookDesk$7`(this, null),
            `DutyViewModel$logbookDesk$8`(this, null),
            `DutyScreenKt$$ExternalSyntheticLambda6`(7),
            `DutyScreenKt$$ExternalSyntheticLambda6`(8),
            `DutyScreenKt$$ExternalSyntheticLambda6`(10),
        )

        residentSos = ResidentSosAlertRepository(GuardDatabase.get(app).residentSosAlertDao())
        threads = zze.create(app)
        centralPhones = FacePolicyCache(app)
        savedPostOrders = PostOrderStore(app)
        sosConfirmationGate = JsonObjectWriter(16, false)
        // Face capture starts with nothing offered, and the gate starts armed with the Off policy
        // until another policy is applied.
        offeredFace = FacePayload.None
        faceGate = FaceGateState.Armed(FacePolicy.Off)
        credentials = GuardCredentialStore.get(app)
        lastAccountId = ""
        // Consecutive profiles that the given comparator judges equal are dropped, so the
        // transformLatest below restarts only on a real change rather than on every repeated
        // emission.
        sessionProfile = credentials.profile.distinctUntilChanged(`VisitFormKt$$ExternalSyntheticLambda7`(4))
        pendingClockOuts = PendingClockOutStore(File(app.filesDir, "pending-clock-out"))
        savedShifts = SavedShiftsStore(File(app.filesDir, "saved-shifts"))
        // Visibility and inbox liveness start false and readSosCentralNow starts at 0 until
        // collectors or the screen change them.
        screenVisible = MutableStateFlow(false)
        inboxLive = MutableStateFlow(false)
        readSosCentralNow = MutableStateFlow(0)
        enterDutyEvents = EnterDutyClientEventStore(File(app.filesDir, "enter-duty-client-event"))
        faceAttachments = zzil.create(app)
        // MODE_PRIVATE limits this preferences file to this app.
        facePolicies = FacePolicyCache(app.getSharedPreferences("face-policy", Context.MODE_PRIVATE))
        patrolStore = zzkb.create(app)
        roundStarts = PendingRoundStarts(File(app.filesDir, "patrol-pending-starts"))
        routeStore = SiteRoundsStore(File(app.filesDir, "patrol-route"), 1)
        siteRounds = SiteRoundsStore(File(app.filesDir, "site-rounds"), 0)
        profileApplied = MutableStateFlow(false)

        // Collectors start only after the stores, outboxes and desks above are built, because each
        // launched block and state lambda is handed this and can reach those fields.
        viewModelScope.launch(block = `DutyViewModel$1`(this, null))
        intoState(DutyLocationFeed.latest, `DutyViewModel$$ExternalSyntheticLambda27`(this, 0))
        viewModelScope.launch(block = `DutyViewModel$3`(this, null))
        viewModelScope.launch(block = `DutyViewModel$4`(this, null))
        viewModelScope.launch(block = `DutyViewModel$5`(this, null))
        intoState(
            forAccountAnd(
                `HandoverNote$$ExternalSyntheticLambda1`(9),
                null,
                `DutyViewModel$$ExternalSyntheticLambda27`(this, 1),
            ),
            `VisitFormKt$$ExternalSyntheticLambda7`(5),
        )
        viewModelScope.launch(block = `DutyViewModel$9`(this, null))
        // Each intoQueue call routes one account-scoped count into the slot for its QueueKind, so
        // every queue gets its own pipeline.
        intoQueue(
            forAccount(SafeFlow(5, 0), `DutyViewModel$$ExternalSyntheticLambda31`(this, 0)),
            QueueKind.Checkpoints,
        )
        viewModelScope.launch(block = `DutyViewModel$11`(this, null))
        viewModelScope.launch(block = `DutyViewModel$12`(this, null))
        viewModelScope.launch(block = `DutyViewModel$13`(this, null))
        viewModelScope.launch(block = `DutyViewModel$14`(this, null))
        viewModelScope.launch(block = `DutyViewModel$15`(this, null))
        intoState(
            forAccount(SafeFlow(5, MediaCounts(0, 0)), `DutyViewModel$$ExternalSyntheticLambda31`(this, 1)),
            `VisitFormKt$$ExternalSyntheticLambda7`(this, 6),
        )
        intoQueue(
            forAccount(SafeFlow(5, 0), `DutyViewModel$$ExternalSyntheticLambda31`(this, 2)),
            QueueKind.Incidents,
        )
        val noItems = emptyList<Any>()
        intoState(
            forAccount(SafeFlow(5, noItems), `DutyViewModel$$ExternalSyntheticLambda31`(this, 3)),
            `VisitFormKt$$ExternalSyntheticLambda7`(7),
        )
        intoState(
            forAccount(SafeFlow(5, noItems), `DutyViewModel$$ExternalSyntheticLambda31`(this, 4)),
            `VisitFormKt$$ExternalSyntheticLambda7`(8),
        )
        viewModelScope.launch(block = `DutyViewModel$23`(this, null))
        intoState(
            sessionProfile.transformLatest(`FlowKt__MergeKt$mapLatest$1`(null, this, 2)),
            `VisitFormKt$$ExternalSyntheticLambda7`(this, 9),
        )
        intoQueue(
            forAccount(SafeFlow(5, 0), `DutyViewModel$$ExternalSyntheticLambda31`(this, 5)),
            QueueKind.Visits,
        )
        intoQueue(
            forAccount(SafeFlow(5, 0), `DutyViewModel$$ExternalSyntheticLambda31`(this, 6)),
            QueueKind.Parcels,
        )
        viewModelScope.launch(block = `DutyViewModel$28`(this, null))
        intoQueue(
            forAccount(SafeFlow(5, 0), `DutyViewModel$$ExternalSyntheticLambda31`(this, 7)),
            QueueKind.Logbook,
        )
        intoQueue(
            forAccount(SafeFlow(5, 0), `DutyViewModel$$ExternalSyntheticLambda31`(this, 8)),
            QueueKind.ResidentRequests,
        )
        intoQueue(
            forAccount(SafeFlow(5, 0), `DutyViewModel$$ExternalSyntheticLambda31`(this, 9)),
            QueueKind.Messages,
        )
        intoState(
            forAccount(SafeFlow(5, emptySet<Any>()), `DutyViewModel$$ExternalSyntheticLambda31`(this, 10)),
            `VisitFormKt$$ExternalSyntheticLambda7`(10),
        )
        intoQueue(
            forAccount(SafeFlow(5, 0), `DutyViewModel$$ExternalSyntheticLambda31`(this, 11)),
            QueueKind.Gps,
        )
        viewModelScope.launch(block = `DutyViewModel$35`(this, null))
        viewModelScope.launch(block = `DutyViewModel$36`(this, null))
        viewModelScope.launch(block = `DutyViewModel$37`(this, null))
        viewModelScope.launch(block = `DutyViewModel$38`(this, null))
        viewModelScope.launch(block = `DutyViewModel$39`(this, null))
        viewModelScope.launch(block = `DutyViewModel$40`(this, null))
        // The desks' own state flows are folded into this screen's state, so the screen observes a
        // single DutyUiState.
        intoState(logbookDesk.state, `VisitFormKt$$ExternalSyntheticLambda7`(11))
        viewModelScope.launch(block = `DutyViewModel$42`(this, null))
        viewModelScope.launch(block = `DutyViewModel$43`(this, null))
        viewModelScope.launch(block = `DutyViewModel$44`(this, null))
        intoState(residentDesk.state, `VisitFormKt$$ExternalSyntheticLambda7`(12))
        intoState(porteria.state, `VisitFormKt$$ExternalSyntheticLambda7`(13))
        intoState(parcelDesk.state, `VisitFormKt$$ExternalSyntheticLambda7`(14))
        // The cast holds because tags was assigned noticesState.asStateFlow() when the notice
        // builder was filled in.
        intoState(buildingNotices.tags as StateFlow<*>, `VisitFormKt$$ExternalSyntheticLambda7`(15))
        intoState(
            forAccount(SafeFlow(5, noItems), `DutyViewModel$$ExternalSyntheticLambda31`(this, 12)),
            `VisitFormKt$$ExternalSyntheticLambda7`(16),
        )
        intoState(incidentOutbox.observePending(), `VisitFormKt$$ExternalSyntheticLambda7`(17))
        intoState(
            forAccount(SafeFlow(5, noItems), `DutyViewModel$$ExternalSyntheticLambda31`(this, 13)),
            `VisitFormKt$$ExternalSyntheticLambda7`(18),
        )
        viewModelScope.launch(block = `DutyViewModel$54`(this, null))
        viewModelScope.launch(block = `DutyViewModel$55`(this, null))
        viewModelScope.launch(block = `DutyViewModel$56`(this, null))
        viewModelScope.launch(block = `DutyViewModel$57`(this, null))
        viewModelScope.launch(block = `DutyViewModel$58`(this, null))
        viewModelScope.launch(block = `DutyViewModel$59`(this, null))
        viewModelScope.launch(block = `DutyViewModel$60`(this, null))

        // Callbacks handed to the face-check screen.
        faceActions = FaceActions(
            ::acceptFaceConsent,
            ::onFaceCaptured,
            ::onFaceCaptureFailed,
            ::leaveFaceCheck,
        )
        onlineIdReader = RequestDetails(
            18,
            `DutyViewModel$$ExternalSyntheticLambda61`(0, this),
            `DutyViewModel$$ExternalSyntheticLambda0`(this, 16),
        )
    }
}
