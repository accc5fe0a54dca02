package com.ralbedor.guard.n1.ui

import android.app.Application
import androidx.fragment.app.BackStackRecord
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.impl.WorkerWrapper
import com.ralbedor.guard.n1.assistant.AssistantRepository
import com.ralbedor.guard.n1.face.FaceActions
import com.ralbedor.guard.n1.face.FaceAttachmentStore
import com.ralbedor.guard.n1.face.FaceGateState
import com.ralbedor.guard.n1.face.FacePayload
import com.ralbedor.guard.n1.face.FacePolicyCache
import com.ralbedor.guard.n1.logbook.LogbookViewModel
import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.FilePositionQuarantine
import com.ralbedor.guard.n1.outbox.HouseholdEditOutboxRepository
import com.ralbedor.guard.n1.outbox.IncidentOutboxRepository
import com.ralbedor.guard.n1.outbox.PendingClockInDrain
import com.ralbedor.guard.n1.outbox.PositionOutboxRepository
import com.ralbedor.guard.n1.outbox.SosDetailsOutboxRepository
import com.ralbedor.guard.n1.parcel.ParcelDeskViewModel
import com.ralbedor.guard.n1.patrol.GpsMarkPlan
import com.ralbedor.guard.n1.patrol.PatrolSessionStore
import com.ralbedor.guard.n1.patrol.PendingRoundStarts
import com.ralbedor.guard.n1.patrol.SiteRoundsStore
import com.ralbedor.guard.n1.porter.PorteriaViewModel
import com.ralbedor.guard.n1.postorder.PostOrderStore
import com.ralbedor.guard.n1.resident.ResidentRequestViewModel
import com.ralbedor.guard.n1.residentsos.ResidentSosAlertRepository
import com.ralbedor.guard.n1.session.GuardCredentialStore
import com.ralbedor.guard.n1.threads.ThreadRepository
import com.ralbedor.guard.n1.ui.profile.SessionProfile
import io.sentry.CombinedScopeView
import io.sentry.JsonObjectSerializer
import io.sentry.JsonObjectWriter
import io.sentry.RequestDetails
import io.sentry.Scope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.ConnectionPool
import okhttp3.Dispatcher

class DutyViewModel(application: Application) : AndroidViewModel(application) {

    data class ArmedSos(
        val details: SosDetails,
        val shiftId: String,
        val fallback: LatLon?,
        @Volatile var mayUse: Boolean = true,
    )

  companion object {
    // Actions a guard may take on a resident SOS alert.
    @JvmField
    val RESIDENT_SOS_ACTIONS: Set<String> = setOf("on-site", "complete")
  }

  /**
   * Casts on each access, so the Application must be a ResidentApp; the initializers below use it,
   * so a mismatch fails while this ViewModel is built.
   */
  private val app get() = getApplication<ResidentApp>()
  var armedSos: ArmedSos? = null
  var closingShiftId: String? = null
  var drainedWhileSending: PendingClockInDrain.Outcome? = null
  var enterDutySending: Boolean = false
  var farMarkPlan: GpsMarkPlan.WithFix? = null
  var gpsFixAgeJob: Job? = null
  var gpsNotice: String? = null
  @Volatile
  var lastShiftsAnswer: List<*>? = null
  var markingCheckpointId: String? = null
  var offeredRecord: EnterDutyRecord? = null
  var restoredUnconfirmed: Boolean = false
  var sosExpireJob: Job? = null
  /**
   * Writes go here; state exposes the same flow read-only.
   */
  val _state: MutableStateFlow<DutyUiState> = MutableStateFlow(DutyUiState())
  val radiusWatch: BackStackRecord = BackStackRecord(app)
  val state: StateFlow<DutyUiState> = _state.asStateFlow()
  /**
   * Read once at construction; a later change in appContainer is not seen here or in URLs built
   * from it.
   */
  val apiBase: String = app.appContainer.apiBase
  val startupDiskDispatcher = Dispatchers.IO
  val outbox = CheckpointOutboxRepository(app, dispatcher = startupDiskDispatcher)
  val incidentOutbox = IncidentOutboxRepository(app, dispatcher = startupDiskDispatcher)
  val mediaOutbox = JsonObjectSerializer(app, apiBase)
  val sosDetails = SosDetailsOutboxRepository(app, dispatcher = startupDiskDispatcher)
  val postOrderAckOutbox =
    JsonObjectSerializer(app, dispatcher = startupDiskDispatcher)
  val porterOutbox = CombinedScopeView(app, dispatcher = startupDiskDispatcher)
  val parcelOutbox = ConnectionPool(app, dispatcher = startupDiskDispatcher)
  val residentRequestOutbox =
    ConnectionPool(app, dispatcher = startupDiskDispatcher)
  val logbookOutbox = Dispatcher(app, dispatcher = startupDiskDispatcher)
  /**
   * esResidentId() runs once here, so this id stays fixed for the life of this ViewModel.
   */
  val logbookNotes: Scope.SessionPair =
    Scope.SessionPair(app, esResidentId(), dispatcher = startupDiskDispatcher)
  val logbookEdits = ConnectionPool(app, dispatcher = startupDiskDispatcher)
  val householdEdits =
    HouseholdEditOutboxRepository(app, dispatcher = startupDiskDispatcher)
  val taskOutbox = JsonObjectSerializer(app, dispatcher = startupDiskDispatcher)
  /**
   * A set holds one entry per id, so adding an id already in flight returns false.
   */
  val taskCompletionsInFlight: MutableSet<String> = mutableSetOf()
  val positionOutbox = PositionOutboxRepository(app, dispatcher = startupDiskDispatcher)
  val positionQuarantine = FilePositionQuarantine(app)
  val buildingNotices = WorkerWrapper.Builder(app, dispatcher = startupDiskDispatcher)
  /**
   * Each desk takes its outbox at construction, so it must be declared after that outbox.
   * ::esGuardId is a function reference, read at every call rather than fixed now. Work runs in
   * viewModelScope and stops when this ViewModel is cleared.
   */
  val porteria: PorteriaViewModel = PorteriaViewModel(
    scope = viewModelScope,
    outbox = porterOutbox,
    guardId = ::esGuardId,
    onProcedureDone = { _ -> markFirstWindow(FW_PORTERIA_PROCEDURE) },
  )
  val parcelDesk: ParcelDeskViewModel = ParcelDeskViewModel(
    scope = viewModelScope,
    repository = parcelOutbox,
    overviewUrl = { "$apiBase/estate/parcels" },
    onDelivered = { _ -> markFirstWindow(FW_PARCEL_CHECK_IN) },
  )
  val residentDesk: ResidentRequestViewModel = ResidentRequestViewModel(
    scope = viewModelScope,
    repository = residentRequestOutbox,
    guardId = ::esGuardId,
    deviceId = ::esDeviceId,
  )
  val shiftNotes: AssistantRepository = AssistantRepository(app, apiBase)
  val logbookDesk: LogbookViewModel = LogbookViewModel(
    scope = viewModelScope,
    repository = logbookOutbox,
    activeShiftId = ::esActiveShiftId,
    now = { java.time.Instant.now().toString() },
  )
  val residentSos = ResidentSosAlertRepository(app, apiBase)
  val threads = ThreadRepository(app, apiBase)
  val centralPhones = FacePolicyCache(app)
  val savedPostOrders = PostOrderStore(app, dispatcher = startupDiskDispatcher)
  val sosConfirmationGate = JsonObjectWriter(app)
  var offeredFace: FacePayload? = null
  var faceGate: FaceGateState? = null
  val credentials = GuardCredentialStore(app)
  var lastAccountId: String? = null
  /**
   * Consecutive equal profiles, null after null included, are dropped, so collectors run only on a
   * change.
   */
  val sessionProfile: Flow<SessionProfile?> = credentials.profile.distinctUntilChanged()
  val pendingClockOuts = PendingClockOutStore(app, dispatcher = startupDiskDispatcher)
  val savedShifts = SavedShiftsStore(app, dispatcher = startupDiskDispatcher)
  val screenVisible: MutableStateFlow<Boolean> = MutableStateFlow(false)
  val inboxLive: MutableStateFlow<Boolean> = MutableStateFlow(false)
  val readSosCentralNow: MutableStateFlow<Boolean> = MutableStateFlow(false)
  val enterDutyEvents = EnterDutyClientEventStore(app)
  val faceAttachments = FaceAttachmentStore(app, dispatcher = startupDiskDispatcher)
  val facePolicies = FacePolicyCache(app)
  val patrolStore = PatrolSessionStore(app, dispatcher = startupDiskDispatcher)
  val roundStarts = PendingRoundStarts(app)
  val routeStore = SiteRoundsStore(app, dispatcher = startupDiskDispatcher)
  val siteRounds = SiteRoundsStore(app, dispatcher = startupDiskDispatcher)
  /**
   * Built on first access, under a lock by default, so the attestor is only created if used.
   */
  val integrity by lazy {
    com.ralbedor.guard.n1.net.integrity.IntegrityProvider(
      com.ralbedor.guard.n1.net.integrity.AppIntegrityAttestor(app),
    )
  }
  /**
   * StateFlow skips a value equal to the current one, so setting the same number again notifies no
   * one.
   */
  val profileApplied: MutableStateFlow<Int> = MutableStateFlow(0)
  /**
   * Property initializers run top to bottom, so faceAttachments and facePolicies must stay
   * declared above this line or null is passed in.
   */
  val faceActions = FaceActions(faceAttachments, facePolicies)
  val onlineIdReader = RequestDetails(app)
}
