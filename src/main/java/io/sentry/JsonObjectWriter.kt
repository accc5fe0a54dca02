/*
 * One class plays many unrelated roles, and the constructor used decides which one. The roles
 * include streaming JSON through a JsonWriter, loading debug-meta property files, wrapping an
 * image reader, guarding start/stop tokens with a lock, caching gate data as JSON files, applying
 * text edit batches, snapshotting threads, registering primitives and confirming an SOS request.
 * Every role keeps its state in the same two fields, jsonWriter and jsonObjectSerializer, and each
 * method casts them to the types its matching constructor stored. Calling a method on an instance
 * built for another role therefore fails with a ClassCastException or a NullPointerException. Only
 * toString reads classId, and it picks its output format from that value.
 */
package io.sentry

import android.content.Context
import android.os.Bundle
import android.util.ArrayMap
import android.util.Log
import android.util.Pair
import android.util.Size
import android.view.Surface
import androidx.activity.getInstance
import androidx.camera.camera2.internal.SupportedSurfaceCombination
import androidx.camera.camera2.internal.compat.CameraManagerCompat
import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedOutputSizeQuirk
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Logger
import androidx.camera.core.SettableImageProxy
import androidx.camera.core.imagecapture.ProcessingRequest
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.futures.FutureCallback
import androidx.camera.core.internal.CameraCaptureResultImageInfo
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.SurfaceOutputImpl
import androidx.camera.core.processing.SurfaceProcessorInternal
import androidx.camera.core.processing.TargetUtils
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.EditingBuffer
import androidx.compose.ui.text.input.TextFieldValue
import androidx.fragment.app.`FragmentManager$1`
import androidx.lifecycle.`LiveData$1`
import androidx.work.Data
import androidx.work.impl.StartStopToken
import androidx.work.impl.model.WorkGenerationalId
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.cloudmessaging.zze
import com.google.android.gms.cloudmessaging.zzx
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.internal.TelemetryLoggingOptions
import com.google.android.gms.common.internal.service.zao
import com.google.android.gms.dynamite.zzf
import com.google.android.gms.internal.mlkit_vision_common.zzja
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.zzr
import com.google.crypto.tink.PrimitiveWrapper
import com.google.crypto.tink.internal.PrimitiveConstructor
import com.google.crypto.tink.internal.PrimitiveRegistry
import com.google.firebase.crashlytics.internal.common.CrashlyticsController
import com.google.mlkit.vision.common.internal.zza
import com.google.mlkit.vision.text.zzd
import com.ralbedor.guard.n1.incident.SosConfirmationDecision
import com.ralbedor.guard.n1.porter.AccessPoint
import com.ralbedor.guard.n1.porter.AuthorizedVisit
import com.ralbedor.guard.n1.porter.CachedGate
import com.ralbedor.guard.n1.porter.DocType
import com.ralbedor.guard.n1.porter.EntryGaps
import com.ralbedor.guard.n1.porter.GateSnapshot
import com.ralbedor.guard.n1.porter.OpenVisits
import com.ralbedor.guard.n1.porter.VisitDay
import io.sentry.hints.SessionStartHint
import io.sentry.internal.debugmeta.IDebugMetaLoader
import io.sentry.protocol.SentryStackTrace
import io.sentry.protocol.SentryThread
import io.sentry.util.ClassLoaderUtils
import io.sentry.util.Objects
import io.sentry.vendor.gson.stream.JsonWriter
import java.io.File
import java.io.IOException
import java.io.Writer
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.Collections
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.internal.Symbol
import kotlinx.serialization.json.Json
import okhttp3.Request

class JsonObjectWriter : IDebugMetaLoader, ImageReaderProxy, FutureCallback<Any?>, Continuation<Any?, Any?>,
    SuccessContinuation<Any?, Any?>, ObjectWriter {
    // selects which of the merged behaviours toString() reports
    @JvmField
    val classId: Int

    /**
     * Primary role-specific state; its type depends on the constructor, e.g. a JsonWriter, a File
     * directory, a Data.Builder, a zzr reader or a TextFieldValue.
     */
    @JvmField
    var jsonWriter: Any? = null

    /**
     * Secondary role-specific state, such as the serializer, a Json instance, a lock object, a
     * ProcessingRequest or a timestamp; several methods also use it as their lock.
     */
    @JvmField
    var jsonObjectSerializer: Any? = null

    /**
     * Stores both values as given, so the caller must pass the types that the intended methods
     * will cast to.
     */
    constructor(classId: Int, jsonObjectSerializer: Any?, jsonWriter: Any?) {
        this.classId = classId
        this.jsonObjectSerializer = jsonObjectSerializer
        this.jsonWriter = jsonWriter
    }

    /**
     * Same assignment as the three-argument constructor with the argument order swapped; the
     * marker only makes the signature distinct and is ignored.
     */
    constructor(classId: Int, jsonWriter: Any?, jsonObjectSerializer: Any?, @Suppress("UNUSED_PARAMETER") marker: Boolean) {
        this.classId = classId
        this.jsonWriter = jsonWriter
        this.jsonObjectSerializer = jsonObjectSerializer
    }

    /**
     * Leaves both fields null, so any method that casts them with a non-null type fails until they
     * are set.
     */
    constructor(classId: Int, @Suppress("UNUSED_PARAMETER") marker: Boolean) {
        this.classId = classId
    }

    /**
     * Role 13 starts the AtomicLong at -1 and builds a zao client that carries telemetry options
     * tagged "mlkit:vision" and the default API settings.
     */
    constructor(context: Context) {
        classId = 13
        jsonObjectSerializer = AtomicLong(-1L)
        val options = TelemetryLoggingOptions("mlkit:vision")
        val settings = GoogleApi.Settings.DEFAULT_SETTINGS
        jsonWriter = zao(context, null, zao.zae, options, settings)
    }

    /**
     * Role 12 keeps the described object and an empty list of "name=value" entries that add fills
     * and toString prints.
     */
    constructor(instance: Any?) {
        classId = 12
        this.jsonObjectSerializer = instance
        this.jsonWriter = ArrayList<String>()
    }

    /**
     * Role 0 is the JSON writer: the name and value methods write through the JsonWriter, and
     * value(logger, value) hands nested objects to the serializer limited to maxDepth.
     */
    constructor(writer: Writer, maxDepth: Int) {
        classId = 0
        this.jsonWriter = JsonWriter(writer)
        this.jsonObjectSerializer = JsonObjectSerializer(maxDepth)
    }

    /**
     * Role 1 pairs the logger with a class loader for loadDebugMeta; the loader is resolved from
     * this class's own loader.
     */
    constructor(logger: ILogger) {
        classId = 1
        val classLoader = JsonObjectWriter::class.java.classLoader
        this.jsonWriter = logger
        this.jsonObjectSerializer = ClassLoaderUtils.classLoaderOrDefault(classLoader)
    }

    /**
     * Role 18 feeds getCurrentThreads; a null options object fails here with the given message
     * rather than later during a crash report.
     */
    constructor(detector: ManifestVersionDetector, options: SentryOptions?) {
        classId = 18
        this.jsonWriter = detector
        Objects.requireNonNull(options, "The SentryOptions is required")
        this.jsonObjectSerializer = options
    }

    /**
     * Role 17 is the gate cache; ignoreUnknownKeys lets files that contain extra fields still
     * decode instead of being treated as unreadable.
     */
    constructor(localRepository: File) {
        classId = 17
        val json = Json { ignoreUnknownKeys = true }
        this.jsonWriter = localRepository
        this.jsonObjectSerializer = json
    }

    /**
     * Role 14 copies the registry's two maps into new HashMaps, so later registrations here do not
     * alter the maps inside the registry.
     */
    constructor(registry: PrimitiveRegistry) {
        classId = 14
        this.jsonWriter = HashMap(registry.primitiveConstructorMap)
        this.jsonObjectSerializer = HashMap(registry.primitiveWrapperMap)
    }

    /**
     * Role 3 looks up the extra-output-size quirk, which is null on devices without it, and
     * creates a Symbol with the given name.
     */
    constructor(name: String) {
        classId = 3
        this.jsonWriter = DeviceQuirks.sQuirks.get(ExtraSupportedOutputSizeQuirk::class.java) as ExtraSupportedOutputSizeQuirk?
        this.jsonObjectSerializer = Symbol(name, 1)
    }

    /**
     * Role 4 forwards the ImageReaderProxy calls to the reader; jsonObjectSerializer starts null,
     * so images get the empty tag bundle until a ProcessingRequest is stored.
     */
    constructor(reader: zzr) {
        classId = 4
        this.jsonWriter = reader
    }

    /**
     * Role 2 builds one SupportedSurfaceCombination per camera id, and all of them share a single
     * zzf executor; the declared CameraUnavailableException comes from building those
     * combinations.
     */
    @Throws(CameraUnavailableException::class)
    constructor(context: Context, surfaceManager: Any?, cameraIdList: LinkedHashSet<*>) {
        classId = 2
        val executor = zzf(2)
        this.jsonWriter = HashMap<String, SupportedSurfaceCombination>()
        this.jsonObjectSerializer = executor
        // A CameraManagerCompat passed in is reused; any other value makes the constructor create
        // one from the context.
        val compat = if (surfaceManager is CameraManagerCompat) surfaceManager
        else CameraManagerCompat.from(context, getInstance())
        // The LinkedHashSet keeps ids unique and in insertion order, so each id maps to exactly
        // one combination.
        for (cameraId in cameraIdList as LinkedHashSet<String>) {
            val combination = SupportedSurfaceCombination(context, cameraId, compat, this.jsonObjectSerializer as zzf)
            (this.jsonWriter as HashMap<String, SupportedSurfaceCombination>).put(cameraId, combination)
        }
    }

    /**
     * Role 10 wraps the Data.Builder; the plain Any() exists only as the shared monitor for the
     * four token methods.
     */
    constructor(method: Data.Builder) {
        classId = 10
        this.jsonWriter = method
        this.jsonObjectSerializer = Any()
    }

    /**
     * Role 14 gets empty HashMaps for the register methods; every id except 9 and 14 gets
     * LinkedHashMaps, which keep insertion order.
     */
    constructor(classId: Int) {
        this.classId = classId
        when (classId) {
            9 -> {
                jsonWriter = ArrayList<Any?>()
                zzd()
                `FragmentManager$1`(this)
                jsonObjectSerializer = AtomicInteger()
                Collections.synchronizedMap(HashMap<Any?, Any?>())
                Collections.synchronizedMap(HashMap<Any?, Any?>())
                Collections.synchronizedMap(HashMap<Any?, Any?>())
                SessionStartHint(this)
                CopyOnWriteArrayList<Any?>()
                ArrayDeque<Any?>()
                `LiveData$1`(10, this)
            }
            14 -> {
                jsonWriter = HashMap<Any?, Any?>()
                jsonObjectSerializer = HashMap<Any?, Any?>()
            }
            else -> {
                jsonWriter = LinkedHashMap<Any?, Any?>()
                jsonObjectSerializer = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    /**
     * A failed task is returned unchanged. A successful result whose bundle holds the
     * "google.messenger" key triggers a chained rpc.zze call with the stored bundle. Every other
     * case returns the original task.
     */
    override fun then(result: Task<Any?>): Any? {
        val rpc = jsonWriter as Rpc
        if (!result.isSuccessful) {
            return result
        }
        val bundle = result.result as Bundle?
        return if (bundle != null && bundle.containsKey("google.messenger"))
            rpc.zze(jsonObjectSerializer as Bundle).onSuccessTask(zze.`zza$1`, zzx.zza) else result
    }

    /**
     * The incoming result is cast to Boolean? and passed with this object into a zza job on
     * Crashlytics' background worker; the returned Task completes when that job does.
     */
    override fun then(result: Any?): Task<Any?> {
        val flag = result as Boolean?
        return (jsonObjectSerializer as CrashlyticsController).backgroundWorker.submitTask(zza(2, this, flag)) as Task<Any?>
    }

    /**
     * The serializer walks the value and writes it back through this same writer, so nesting depth
     * is bounded by the maxDepth given to the constructor.
     */
    @Throws(IOException::class)
    fun value(logger: ILogger, value: Any?): JsonObjectWriter {
        (jsonObjectSerializer as JsonObjectSerializer).serialize(this, logger, value)
        return this
    }

    /**
     * All four token methods lock on the same jsonObjectSerializer object, so lookups and removals
     * on the builder's token map never interleave.
     */
    fun tokenFor(id: WorkGenerationalId): StartStopToken {
        synchronized(jsonObjectSerializer!!) {
            return (jsonWriter as Data.Builder).tokenFor(id)
        }
    }

    fun remove(id: WorkGenerationalId): StartStopToken? {
        synchronized(jsonObjectSerializer!!) {
            return (jsonWriter as Data.Builder).remove(id)
        }
    }

    fun contains(id: WorkGenerationalId): Boolean {
        synchronized(jsonObjectSerializer!!) {
            return (jsonWriter as Data.Builder).values.containsKey(id)
        }
    }

    /**
     * Removes every token recorded for the work spec id, whichever generation it has, and returns
     * the removed tokens.
     */
    fun remove(workSpecId: String): List<StartStopToken> {
        synchronized(jsonObjectSerializer!!) {
            return (jsonWriter as Data.Builder).remove(workSpecId)
        }
    }

    /**
     * A null string becomes a JSON null. Otherwise any pending name is flushed first, then
     * beforeValue writes the separator, so the output reads "name":"value" in that order.
     */
    @Throws(IOException::class)
    fun value(value: String?): JsonObjectWriter {
        val writer = jsonWriter as JsonWriter
        if (value == null) {
            writer.nullValue()
            return this
        }
        writer.writeDeferredName()
        writer.beforeValue()
        writer.string(value)
        return this
    }

    /**
     * Writes the bare literal true or false straight to the output, without quotes.
     */
    @Throws(IOException::class)
    fun value(value: Boolean): JsonObjectWriter {
        val writer = jsonWriter as JsonWriter
        writer.writeDeferredName()
        writer.beforeValue()
        writer.out.write(if (value) "true" else "false")
        return this
    }

    @Throws(IOException::class)
    fun value(value: Boolean?): JsonObjectWriter {
        val writer = jsonWriter as JsonWriter
        if (value == null) {
            writer.nullValue()
            return this
        }
        writer.writeDeferredName()
        writer.beforeValue()
        writer.out.write(if (value) "true" else "false")
        return this
    }

    /**
     * In strict mode NaN and the infinities throw IllegalArgumentException, because JSON has no
     * literal for them; lenient mode writes them as-is, e.g. "NaN".
     */
    @Throws(IOException::class)
    fun value(value: Double): JsonObjectWriter {
        val writer = jsonWriter as JsonWriter
        writer.writeDeferredName()
        if (!writer.lenient && (value.isNaN() || value.isInfinite())) {
            throw IllegalArgumentException("Numeric values must be finite, but was $value")
        }
        writer.beforeValue()
        writer.out.append(value.toString())
        return this
    }

    @Throws(IOException::class)
    fun value(value: Long): JsonObjectWriter {
        val writer = jsonWriter as JsonWriter
        writer.writeDeferredName()
        writer.beforeValue()
        writer.out.write(value.toString())
        return this
    }

    /**
     * The check runs on the text form, so a boxed Float or Double holding infinity prints as
     * "Infinity" and is rejected unless the writer is lenient.
     */
    @Throws(IOException::class)
    fun value(value: Number?): JsonObjectWriter {
        val writer = jsonWriter as JsonWriter
        if (value == null) {
            writer.nullValue()
            return this
        }
        writer.writeDeferredName()
        val string = value.toString()
        if (!writer.lenient && (string == "-Infinity" || string == "Infinity" || string == "NaN")) {
            throw IllegalArgumentException("Numeric values must be finite, but was $value")
        }
        writer.beforeValue()
        writer.out.append(string)
        return this
    }

    /**
     * A pending name is written and a separator is emitted before the brace, so the new object can
     * be a member value or an array element.
     */
    @Throws(IOException::class)
    fun beginObject(): JsonObjectWriter {
        val writer = jsonWriter as JsonWriter
        writer.writeDeferredName()
        writer.beforeValue()
        val stackSize = writer.stackSize
        val stack = writer.stack
        // A full scope stack doubles in size, e.g. 32 slots become 64, so nesting depth is not
        // capped by the initial array.
        if (stackSize == stack.size) {
            writer.stack = stack.copyOf(stackSize * 2)
        }
        // push the empty-object scope (3) and write '{' (123)
        writer.stack[writer.stackSize++] = 3
        writer.out.write(123)
        return this
    }

    @Throws(IOException::class)
    fun endObject(): JsonObjectWriter {
        // close an empty (3) or non-empty (5) object scope
        (jsonWriter as JsonWriter).close(3, 5, '}')
        return this
    }

    /**
     * The name is only stored; the next value or beginObject writes it through writeDeferredName.
     */
    fun name(name: String?): JsonObjectWriter {
        val writer = jsonWriter as JsonWriter
        if (name == null) {
            throw NullPointerException("name == null")
        }
        // A name that is still pending means two names came with no value between them, which is
        // rejected.
        if (writer.deferredName != null) {
            throw IllegalStateException()
        }
        // A stack size of zero means the writer has been closed.
        if (writer.stackSize == 0) {
            throw IllegalStateException("JsonWriter is closed.")
        }
        writer.deferredName = name
        return this
    }

    /**
     * A non-empty indent turns on pretty printing with ": " after names; a null or empty indent
     * produces compact output with ":".
     */
    fun setIndent(indent: String?) {
        val writer = jsonWriter as JsonWriter
        if (indent != null && indent.length != 0) {
            writer.indent = indent
            writer.separator = ": "
            return
        }
        writer.indent = null
        writer.separator = ":"
    }

    // Keeps the access points and the chosen one but drops every cached visit; unreadable files are deleted.
    fun forgetVisitors() {
        val json = jsonObjectSerializer as Json
        // listFiles returns null when the directory is missing or is not a directory, and then
        // nothing happens.
        val files = (jsonWriter as File).listFiles()
        if (files != null) {
            for (file in files) {
                // Any read or parse failure becomes null here, so a corrupt file is removed
                // instead of stopping the loop.
                val gate = runCatching {
                    json.decodeFromString(CachedGate.serializer(), file.readText())
                }.getOrNull()
                if (gate == null) {
                    file.delete()
                } else {
                    // The copy keeps the access points and the chosen access point id and clears
                    // the authorized visits, the day list and the open list.
                    val cleared = gate.copy(authorized = emptyList(), day = null, open = null)
                    file.writeText(json.encodeToString(CachedGate.serializer(), cleared))
                }
            }
        }
    }

    /**
     * The transform receives the current cached gate, or an empty one when the entry is missing or
     * unreadable, and its result replaces the whole file. For example, key "north" reads and
     * writes north.json in the cache directory.
     */
    fun write(normalized: String, transform: (CachedGate) -> CachedGate) {
        // A blank key would produce a file named only ".json", so it is ignored.
        if (normalized.isBlank()) {
            return
        }
        val directory = jsonWriter as File
        // Creates the cache directory on first use, so the writeText call below does not fail on a
        // missing parent.
        directory.mkdirs()
        val file = File(directory, normalized + ".json")
        val gate = read(normalized)
        val updated = transform(gate ?: CachedGate(emptyList(), emptyList(), null, null, null))
        file.writeText((jsonObjectSerializer as Json).encodeToString(CachedGate.serializer(), updated))
    }

    /**
     * Returns null for a blank key, a missing file, or a file that fails to decode, so callers
     * cannot tell those three cases apart.
     */
    fun read(normalized: String): CachedGate? {
        if (!normalized.isBlank()) {
            val file = File(jsonWriter as File, normalized + ".json")
            if (file.isFile) {
                return runCatching {
                    (jsonObjectSerializer as Json).decodeFromString(CachedGate.serializer(), file.readText())
                }.getOrNull()
            }
        }
        return null
    }

    /**
     * Converts the stored gate into domain objects; a gate with no cache file yields an empty
     * GateSnapshot rather than null.
     */
    fun cached(gatewayId: String): GateSnapshot {
        val gate = read(gatewayId) ?: return GateSnapshot()
        val accessPoints = gate.accessPoints.map { AccessPoint(it.id, it.name, it.note) }
        val authorized = gate.authorized.map { visit ->
            val docType = if (visit.docType != null) DocType.fromWire(visit.docType) else null
            AuthorizedVisit(
                visit.id, visit.unitId, visit.unitLabel, visit.visitorName, docType,
                visit.docNumber, visit.plate, visit.validFrom, visit.validUntil, visit.fromDesk
            )
        }
        val dayItem = gate.day
        val cachedVisit = if (dayItem != null) {
            // Entries that EntryGaps.toVisit cannot turn into a visit are dropped, not kept as
            // nulls.
            VisitDay(dayItem.day, dayItem.fetchedAt, dayItem.visits.mapNotNull { EntryGaps.toVisit(it) })
        } else {
            null
        }
        val open = gate.open
        val openSnapshot = if (open != null) {
            OpenVisits(open.fetchedAt, open.visits.mapNotNull { EntryGaps.toVisit(it) })
        } else {
            null
        }
        return GateSnapshot(accessPoints, authorized, gate.chosenAccessPointId, cachedVisit, openSnapshot)
    }

    /**
     * Adds one "name=value" entry for toString; e.g. add(3, "count") adds "count=3", and a null
     * value is written as "null".
     */
    fun add(value: Any?, str: String) {
        (jsonWriter as ArrayList<String>).add(str + "=" + value.toString())
    }

    /**
     * Applies the commands in order to the EditingBuffer, then builds a TextFieldValue from the
     * buffer's text, selection and composition. That value replaces jsonWriter, so the next batch
     * compares its selection direction against this result.
     */
    fun apply(editCommands: List<EditCommand>): TextFieldValue {
        var mark: EditCommand? = null
        try {
            val n = editCommands.size
            for (i in 0 until n) {
                // mark always holds the command being applied, so the error report can point at
                // the command that threw.
                mark = editCommands[i]
                mark.applyTo(jsonObjectSerializer as EditingBuffer)
            }
        } catch (e: Exception) {
            val message = StringBuilder()
            val buffer = jsonObjectSerializer as EditingBuffer
            val length = buffer.gapBuffer.length
            val composition = buffer.composition.toString()
            message.append(
                "Error while applying EditCommand batch to buffer (length=" + length + ", composition=" + composition +
                    ", selection=" + TextRange(buffer.selectionStart, buffer.selectionEnd).toString() + "):"
            )
            message.append('\n')
            // Lists every command in the batch and prefixes the failing one with " > ", then
            // rethrows with the original exception as the cause.
            editCommands.joinTo(message, transform = { command ->
                (if (command === mark) " > " else "   ") + command
            })
            throw RuntimeException(message.toString(), e)
        }
        val buffer = jsonObjectSerializer as EditingBuffer
        val annotatedString = AnnotatedString(buffer.gapBuffer.toString())
        val textRange = TextRange(buffer.selectionStart, buffer.selectionEnd)
        // a reversed previous selection stays reversed
        val textRange2 = if (!(jsonWriter as TextFieldValue).selection.reversed) textRange
        else TextRange(textRange.max, textRange.min)
        val tfv = TextFieldValue(annotatedString, textRange2, buffer.composition)
        jsonWriter = tfv
        return tfv
    }

    /**
     * Returns null for an empty map, otherwise one SentryThread per entry. The caller's map is
     * changed, because the current thread is added when it is absent.
     */
    fun getCurrentThreads(
        threads: MutableMap<Thread, Array<StackTraceElement>>,
        crashedThreadIds: ArrayList<Long>?,
        ignoreCurrentThread: Boolean
    ): ArrayList<SentryThread>? {
        val current = Thread.currentThread()
        if (threads.isEmpty()) {
            return null
        }
        val result = ArrayList<SentryThread>()
        if (!threads.containsKey(current)) {
            threads.put(current, current.stackTrace)
        }
        for ((key, value) in threads) {
            // A thread counts as crashed when it is the current thread or its id is in
            // crashedThreadIds; ignoreCurrentThread forces false for every thread, not only the
            // current one.
            val crashed = key === current && !ignoreCurrentThread ||
                crashedThreadIds != null && crashedThreadIds.contains(key.id) && !ignoreCurrentThread
            val thread = SentryThread()
            thread.name = key.name
            thread.priority = key.priority
            thread.id = key.id
            thread.daemon = key.isDaemon
            thread.state = key.state.name
            thread.crashed = crashed
            val stackFrames = (jsonWriter as ManifestVersionDetector).getStackFrames(value, false)
            // A stack trace is attached only when the options allow it and the detector returned
            // at least one frame; it is marked as a snapshot.
            if ((jsonObjectSerializer as SentryOptions).isAttachStacktrace && stackFrames != null &&
                !stackFrames.isEmpty()
            ) {
                val trace = SentryStackTrace(stackFrames)
                trace.snapshot = true
                thread.stacktrace = trace
            }
            result.add(thread)
        }
        return result
    }

    /**
     * Every resource with that name reachable from the class loader is read, so several jars can
     * each contribute one Properties object.
     */
    override fun loadDebugMeta(): List<Properties>? {
        val logger = jsonWriter as ILogger
        val propertiesList = ArrayList<Properties>()
        try {
            val resources = (jsonObjectSerializer as ClassLoader).getResources("sentry-debug-meta.properties")
            while (resources.hasMoreElements()) {
                val url = resources.nextElement()
                try {
                    // use closes the stream even when loading fails. A RuntimeException marks that
                    // single file as malformed and the scan continues, while an IOException
                    // reaches the outer catch and ends the whole scan.
                    url.openStream().use { stream ->
                        val properties = Properties()
                        properties.load(stream)
                        propertiesList.add(properties)
                        logger.log(SentryLevel.INFO, "Debug Meta Data Properties loaded from %s", url)
                    }
                } catch (e: RuntimeException) {
                    logger.log(SentryLevel.ERROR, e, "%s file is malformed.", url)
                }
            }
        } catch (e: IOException) {
            logger.log(SentryLevel.ERROR, e, "Failed to load %s", "sentry-debug-meta.properties")
        }
        // Returns null rather than an empty list when nothing loaded, including after a failed
        // scan.
        if (propertiesList.isEmpty()) {
            logger.log(SentryLevel.INFO, "No %s file was found.", "sentry-debug-meta.properties")
            return null
        }
        return propertiesList
    }

    /**
     * A null image from the reader passes through as null.
     */
    override fun acquireLatestImage(): ImageProxy? {
        return createImageProxyWithEmptyMetadata((jsonWriter as zzr).acquireLatestImage())
    }

    override fun acquireNextImage(): ImageProxy? {
        return createImageProxyWithEmptyMetadata((jsonWriter as zzr).acquireNextImage())
    }

    override fun clearOnImageAvailableListener() {
        (jsonWriter as zzr).clearOnImageAvailableListener()
    }

    override fun close() {
        (jsonWriter as zzr).close()
    }

    override fun getHeight(): Int {
        return (jsonWriter as zzr).height
    }

    override fun getImageFormat(): Int {
        return (jsonWriter as zzr).imageFormat
    }

    override fun getMaxImages(): Int {
        return (jsonWriter as zzr).maxImages
    }

    override fun getSurface(): Surface? {
        return (jsonWriter as zzr).surface
    }

    override fun getWidth(): Int {
        return (jsonWriter as zzr).width
    }

    /**
     * Wraps the listener so the callback receives this proxy rather than the inner reader.
     */
    override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {
        (jsonWriter as zzr).setOnImageAvailableListener(
            ImageReaderProxy.OnImageAvailableListener { listener.onImageAvailable(this) },
            executor
        )
    }

    // Wraps the image with a tag bundle taken from the pending request, which is used only once.
    fun createImageProxyWithEmptyMetadata(proxy: ImageProxy?): SettableImageProxy? {
        // No image means no wrapping, and the pending request stays stored.
        if (proxy == null) {
            return null
        }
        val bundle: TagBundle
        val request = jsonObjectSerializer as ProcessingRequest?
        if (request == null) {
            bundle = TagBundle.EMPTY_TAGBUNDLE
        } else {
            // The tag bundle maps the request's tag bundle key to its first stage id.
            val pair = Pair(request.mTagBundleKey, request.mStageIds[0])
            val map = ArrayMap<String, Any?>()
            map.put(pair.first as String, pair.second)
            bundle = TagBundle(map)
        }
        // Clearing the request means each later image gets TagBundle.EMPTY_TAGBUNDLE.
        jsonObjectSerializer = null
        return SettableImageProxy(
            proxy, Size(proxy.width, proxy.height),
            CameraCaptureResultImageInfo(VelocityTracker(null, bundle, proxy.imageInfo.timestamp))
        )
    }

    /**
     * A cancellation when mTargets is 2 is only logged at debug level; every other failure is
     * logged as a warning with the readable target name.
     */
    override fun onFailure(t: Throwable) {
        val targets = (jsonWriter as SurfaceEdge).mTargets
        if (targets == 2 && t is CancellationException) {
            Logger.d("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
            return
        }
        Logger.w(
            "DualSurfaceProcessorNode",
            "Downstream node failed to provide Surface. Target: " + TargetUtils.getHumanReadableName(targets), t
        )
    }

    /**
     * The surface output is handed to the processor that is stored in the url slot of the
     * Request.Builder.
     */
    override fun onSuccess(result: Any?) {
        val output = result as SurfaceOutputImpl
        ((jsonObjectSerializer as Request.Builder).url as SurfaceProcessorInternal).onOutputSurface(output)
    }

    /**
     * Throws unconditionally with the host-not-attached message.
     */
    fun ensureExecReady() {
        throw IllegalStateException("FragmentManager has not been attached to a host.")
    }

    fun registerPrimitiveConstructor(primitiveConstructor: PrimitiveConstructor<*, *>) {
        // The index pairs the key class with the primitive class, so two constructors clash only
        // when both match.
        val index = PrimitiveRegistry.PrimitiveConstructorIndex(primitiveConstructor.keyClass, primitiveConstructor.primitiveClass)
        val constructors = jsonWriter as HashMap<Any?, Any?>
        if (constructors.containsKey(index)) {
            val existingCtor = constructors[index] as PrimitiveConstructor<*, *>
            // Equality is checked in both directions, so a re-registration is accepted only when
            // each object considers the other equal. An equal re-registration returns without
            // changing the map.
            if (!existingCtor.equals(primitiveConstructor) || !primitiveConstructor.equals(existingCtor)) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal PrimitiveConstructor object for already existing object of type: " +
                        index
                )
            }
            return
        }
        constructors.put(index, primitiveConstructor)
    }

    /**
     * Wrappers are keyed by primitive class alone, so only one wrapper per class is kept, and a
     * null wrapper throws a NullPointerException.
     */
    fun registerPrimitiveWrapper(wrapper: PrimitiveWrapper<*, *>?) {
        if (wrapper == null) {
            throw NullPointerException("wrapper must be non-null")
        }
        val classObject = wrapper.primitiveClass
        val wrappers = jsonObjectSerializer as HashMap<Any?, Any?>
        if (wrappers.containsKey(classObject)) {
            val existing = wrappers[classObject] as PrimitiveWrapper<*, *>
            // Re-registering an equal wrapper changes nothing; a different wrapper for the same
            // class throws GeneralSecurityException.
            if (!existing.equals(wrapper) || !wrapper.equals(existing)) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type" +
                        classObject
                )
            }
            return
        }
        wrappers.put(classObject, wrapper)
    }

    // A second request for the same key within 15 s of the first one confirms it.
    fun request(now: Long, key: String?): zzja {
        // For example, a request for key "a" at 1000 stores the key and the time. A second request
        // for "a" at 9000 is 8000 ms later, so it is confirmed and the state is cleared. At 17000
        // it would be 16000 ms later, so the window restarts and the call returns
        // ConfirmationRequired(32000).
        val requestedAt = jsonObjectSerializer as Long?
        if (requestedAt != null && (key ?: "") == jsonWriter as String? &&
            now >= requestedAt && now - requestedAt < 15000L
        ) {
            jsonWriter = null
            jsonObjectSerializer = null
            return SosConfirmationDecision.Confirmed
        }
        // Confirmed clears both fields, so the request after a confirmation always needs a new
        // confirmation.
        jsonWriter = key ?: ""
        jsonObjectSerializer = now
        return SosConfirmationDecision.ConfirmationRequired(now + 15000L)
    }

    /**
     * Role 9 prints a fixed FragmentManager line with the identity hash. Role 12 prints the stored
     * object's simple class name and the entries added so far, e.g. "Foo{a=1, b=2}". Every other
     * role uses the default toString.
     */
    override fun toString(): String {
        return when (classId) {
            9 -> StringBuilder(128).append("FragmentManager{")
                .append(Integer.toHexString(System.identityHashCode(this))).append(" in ").append("null")
                .append("}}").toString()
            12 -> {
                val builder = StringBuilder(100)
                builder.append(jsonObjectSerializer!!.javaClass.simpleName)
                builder.append('{')
                val entries = jsonWriter as ArrayList<String>
                val size = entries.size
                for (i in 0 until size) {
                    builder.append(entries[i])
                    if (i < size - 1) {
                        builder.append(", ")
                    }
                }
                builder.append('}').toString()
            }
            else -> super.toString()
        }
    }

    /**
     * Whether a level is logged is decided by Android's Log.isLoggable for the "FragmentManager"
     * tag.
     */
    companion object {
        @JvmStatic
        fun isLoggingEnabled(level: Int): Boolean {
            return Log.isLoggable("FragmentManager", level)
        }
    }
}
