/*
 * Provides unrelated factory and callback implementations that branch on the integer `classId`
 * fixed at construction, plus static helpers. The helpers encode ALPN protocol lists, parse
 * logbook note kinds and open an encrypted credential store backed by Tink keysets in the
 * "guard_session" preferences file. The instance method `get(context)` caches that store in
 * `GuardCredentialStore.instance`, so it is opened at most once per cache lifetime. `apply` turns
 * a captured image and its processing request into a packet, rewriting size, crop rect and
 * transform from JPEG EXIF rotation. `zza` copies recognition results into `Text.Line` or
 * `Text.TextBlock` objects.
 */
package io.sentry.hints

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.Size
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.imagecapture.AutoValue_ProcessingNode_InputPacket
import androidx.camera.core.imagecapture.ProcessingRequest
import androidx.camera.core.impl.AutoValue_Config_Option
import androidx.camera.core.impl.CameraCaptureResult
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.utils.Exif
import androidx.camera.core.impl.utils.TransformUtils
import androidx.camera.core.internal.CameraCaptureResultImageInfo
import androidx.camera.core.internal.compat.quirk.DeviceQuirks
import androidx.camera.core.internal.compat.quirk.ImageCaptureRotationOptionQuirk
import androidx.camera.core.internal.utils.ImageUtil
import androidx.camera.core.processing.AutoValue_Packet
import androidx.collection.internal.Lock
import androidx.compose.animation.core.ArcSpline
import androidx.compose.ui.text.font.PlatformResolveInterceptor
import androidx.core.util.Preconditions
import androidx.exifinterface.media.ExifInterface
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.impl.WorkerWrapper
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AutoValue_SchedulerConfig
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AutoValue_SchedulerConfig_ConfigValue
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig
import com.google.android.gms.dynamite.zzf
import com.google.android.gms.internal.mlkit_vision_barcode.zzxa
import com.google.android.gms.internal.mlkit_vision_common.zzat
import com.google.android.gms.internal.mlkit_vision_text_common.zzl
import com.google.android.gms.internal.mlkit_vision_text_common.zzu
import com.google.android.gms.internal.mlkit_vision_text_common.zzuz
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.zzw
import com.google.android.play.integrity.internal.ay
import com.google.android.play.integrity.internal.az
import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.Key
import com.google.crypto.tink.Registry
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesEaxKeyManager
import com.google.crypto.tink.config.internal.TinkFipsUtil
import com.google.crypto.tink.daead.DeterministicAeadWrapper
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.crypto.tink.mac.`HmacKeyManager$1`
import com.google.crypto.tink.proto.AesSivKey
import com.google.crypto.tink.subtle.EngineWrapper
import com.google.firebase.components.ComponentFactory
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.internal.zzk
import com.google.mlkit.vision.text.zzd
import com.ralbedor.guard.n1.logbook.LogbookNoteKind
import com.ralbedor.guard.n1.session.GuardCredentialStore
import io.sentry.CombinedScopeView
import io.sentry.util.LoadClass
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.internal.http.StatusLine
import okio.Buffer
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.Arrays
import java.util.Collections

/**
 * `classId` selects the branch in `create` (16 or other), `then` (11 or other) and `zza` (18 or
 * other); values never tested there fall into the default branches.
 */
class SessionEndHint(@JvmField val classId: Int) : PlatformResolveInterceptor, Factory, Continuation, ay,
        EngineWrapper, ComponentFactory, zzu, SessionEnd {

    companion object {
        @JvmStatic
        fun getOurPercent(): FloatArray {
            // The first call allocates a zero-filled 91-float array and stores it in the static
            // `ArcSpline.Arc._ourPercent`, so later calls return that same array and every caller
            // shares and can mutate it.
            val percent = ArcSpline.Arc._ourPercent
            if (percent != null) {
                return percent
            }
            val created = FloatArray(91)
            ArcSpline.Arc._ourPercent = created
            return created
        }

        @JvmStatic
        fun alpnProtocolNames(protocols: List<Protocol>): ArrayList<String> {
            val result = ArrayList<String>(protocols.size)
            // HTTP_1_0 is dropped and order is kept. For example [HTTP_1_0, HTTP_2, HTTP_1_1]
            // gives ["h2", "http/1.1"].
            for (p in protocols) if (p !== Protocol.HTTP_1_0) result.add(p.protocol)
            return result
        }

        @JvmStatic
        @Throws(EOFException::class)
        fun concatLengthPrefixed(protocols: List<Protocol>): ByteArray {
            val result = okio.Buffer()
            for (protocol in alpnProtocolNames(protocols)) {
                // Each name gets a one-byte prefix holding its char count, which equals its byte
                // count for these ASCII names. For example "h2" is written as 0x02 'h' '2', and
                // "http/1.1" as 0x08 followed by its eight bytes.
                result.writeByte(protocol.length)
                result.writeUtf8(protocol)
            }
            // Reading exactly `size` bytes drains the whole buffer into the returned array; an
            // empty protocol list yields an empty array.
            return result.readByteArray(result.size)
        }

        /**
         * The first entry whose `wire` equals the value wins, and any unmatched string falls back
         * to `Note` instead of failing.
         */
        @JvmStatic
        fun fromWire(value: String): LogbookNoteKind =
            LogbookNoteKind.entries.firstOrNull { it.wire == value } ?: LogbookNoteKind.Note

        /**
         * Shared instance with classId 11: `then` returns null without inspecting the task, and
         * `create` and `zza` take their default branches.
         */
        @JvmField
        val schedulerConfigFactory: SessionEndHint = SessionEndHint(11)

        @JvmStatic
        fun isAndroid(): Boolean =
            "Dalvik" == System.getProperty("java.vm.name")

        /**
         * Opens a new store on every call, registering Tink wrappers and key managers each time,
         * so repeated use should go through `get(context)`, which caches the result.
         */
        @JvmStatic
        fun open(context: Context): GuardCredentialStore {
            val keySpec = StatusLine(context).apply { setKeyScheme() }
            val masterKey: MasterKey = keySpec.build_2()

            // The deterministic AEAD wrapper must be registered before
            // `getPrimitive(DeterministicAead)` below can combine the keyset into one primitive.
            Registry.registerPrimitiveWrapper(DeterministicAeadWrapper.WRAPPER)

            // Outside FIPS-only mode, a key manager for `AesSivKey` is registered with new-key
            // creation allowed (`true`), which the AES256_SIV keyset below relies on.
            if (!TinkFipsUtil.useOnlyFips()) {
                val factories = arrayOf(`HmacKeyManager$1`(DeterministicAead::class.java, 10))
                Registry.registerKeyManager(
                    AesEaxKeyManager(AesSivKey::class.java, factories, 8),
                    true
                )
            }
            // Registers the AEAD key types so the AES256_GCM template and the `Aead` primitive
            // below can be resolved.
            AeadConfig.register()

            val applicationContext = context.applicationContext

            // The keyset for preference names is stored under its own entry in the "guard_session"
            // file and wrapped by the Android Keystore master key addressed through its alias.
            val daeadAB = WorkerWrapper.Builder().apply {
                    workSpec = Key.get("AES256_SIV")
                    withSharedPref(applicationContext, "__androidx_security_crypto_encrypted_prefs_key_keyset__", "guard_session")
                    withMasterKeyUri("android-keystore://" + masterKey.mKeyAlias)
                }

            val daeadManager: AndroidKeysetManager = daeadAB.build()
            // The handle is read while holding the manager's monitor.
            val daeadHandle: CombinedScopeView = synchronized(daeadManager) {
                daeadManager.keysetManager.getKeysetHandle()
            }

            // The value keyset uses AES256_GCM and lives in the same "guard_session" file under a
            // separate entry from the name keyset.
            val aeadAB = WorkerWrapper.Builder().apply {
                    workSpec = Key.get("AES256_GCM")
                    withSharedPref(applicationContext, "__androidx_security_crypto_encrypted_prefs_value_keyset__", "guard_session")
                    withMasterKeyUri("android-keystore://" + masterKey.mKeyAlias)
                }

            val aeadManager: AndroidKeysetManager = aeadAB.build()
            val aeadHandle: CombinedScopeView = synchronized(aeadManager) {
                aeadManager.keysetManager.getKeysetHandle()
            }

            // The deterministic primitive always gives the same ciphertext for the same name, so
            // encrypted keys can be looked up. The randomized AEAD protects the stored values.
            val daead = daeadHandle.getPrimitive(DeterministicAead::class.java) as DeterministicAead
            val aead = aeadHandle.getPrimitive(Aead::class.java) as Aead

            // Same file that holds both keysets, opened MODE_PRIVATE so only this app can read it.
            val sharedPreferences = applicationContext.getSharedPreferences("guard_session", Context.MODE_PRIVATE)
            val encrypted = EncryptedSharedPreferences(sharedPreferences, aead, daead)

            return GuardCredentialStore(encrypted)
        }
    }

    /**
     * The `az` argument is ignored; this instance always gets classId 12.
     */
    constructor(factory: az) : this(12)

    /**
     * Builds a scheduler config with three priorities: DEFAULT (30000, 86400000), HIGHEST (1000,
     * 86400000) and VERY_LOW (86400000, 86400000, requiring DEVICE_IDLE). A new config and
     * `LoadClass(11)` are created on each call.
     */
    override fun get(): Any {
        val clock = LoadClass(11)
        val configs = HashMap<Priority, AutoValue_SchedulerConfig_ConfigValue>()
        val noFlags: Set<SchedulerConfig.Flag> = Collections.emptySet()
        configs[Priority.DEFAULT] = AutoValue_SchedulerConfig_ConfigValue(30000L, 86400000L, noFlags)
        configs[Priority.HIGHEST] = AutoValue_SchedulerConfig_ConfigValue(1000L, 86400000L, noFlags)
        val idleFlags: Set<SchedulerConfig.Flag> =
            Collections.unmodifiableSet(HashSet(Arrays.asList(SchedulerConfig.Flag.DEVICE_IDLE)))
        configs[Priority.VERY_LOW] = AutoValue_SchedulerConfig_ConfigValue(86400000L, 86400000L, idleFlags)
        // Fails fast if the `Priority` enum has more constants than the three configured here, so
        // every priority has an entry.
        if (configs.keys.size < Priority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        return AutoValue_SchedulerConfig(clock, configs)
    }

    /**
     * Returns the cached store without locking when present. Otherwise it re-checks under this
     * instance's monitor, so racing callers on the same instance open the store once. The
     * application context is used so no shorter-lived context is kept.
     */
    fun get(context: Context): GuardCredentialStore {
        GuardCredentialStore.instance?.let { return it }
        synchronized(this) {
            return GuardCredentialStore.instance ?: run {
                val appContext = context.applicationContext
                val store = open(appContext)
                GuardCredentialStore.instance = store
                store
            }
        }
    }

    /**
     * With classId 16, the `MlKitContext` is fetched from the request but only a new
     * `SessionEndHint(1)` is returned. Every other classId wraps the request's `zzf` provider in a
     * `RemoteModelManagerRegistration`.
     */
    override fun create(request: Request): Any = when (classId) {
        16 -> {
            val mlKitContext = request.get(MlKitContext::class.java) as MlKitContext
            SessionEndHint(1)
        }
        else -> RemoteModelManager.RemoteModelManagerRegistration(request.getProvider(zzf::class.java))
    }

    /**
     * Returns a fresh `Lock` on each call, so callers never share one.
     */
    override fun a(): Any {
        return Lock()
    }

    /**
     * Any input that is not an `AutoValue_ProcessingNode_InputPacket` fails with
     * ClassCastException. Rotation and crop rewriting happen only for JPEG images on devices
     * without the rotation-option quirk.
     */
    @Throws(ImageCaptureException::class)
    fun apply(input: Any): Any {
        val packet = input as AutoValue_ProcessingNode_InputPacket
        val inputImage: ImageProxy = packet.imageProxy
        val processingRequest: ProcessingRequest = packet.processingRequest
        var exif: Exif? = null
        // For JPEG input the EXIF data is parsed from the first plane's bytes; a parse IOException
        // becomes an ImageCaptureException.
        if (ImageUtil.isJpegFormats(inputImage.format)) {
            try {
                val buffer: ByteBuffer = inputImage.planes[0].buffer
                // Rewinding before the copy reads from the start regardless of earlier reads, and
                // the rewind after parsing leaves the buffer at the start for later consumers of
                // the image.
                buffer.rewind()
                // Copies the buffer's full capacity, not just its remaining bytes.
                val jpegBytes = ByteArray(buffer.capacity())
                buffer.get(jpegBytes)
                val inputStream = ByteArrayInputStream(jpegBytes)
                val exifInterface = ExifInterface(inputStream)
                exif = Exif(exifInterface)
                inputImage.planes[0].buffer.rewind()
            } catch (e: IOException) {
                throw ImageCaptureException("Failed to extract EXIF data.", e)
            }
        }
        // A non-null lookup means the quirk applies, and control skips to the pass-through packet
        // at the end.
        if (DeviceQuirks.sQuirks.get(ImageCaptureRotationOptionQuirk::class.java) != null) {
            // With the rotation option quirk the request's crop rect and rotation are passed through unchanged.
            val rotationOption: AutoValue_Config_Option = CaptureConfig.OPTION_ROTATION
        } else if (ImageUtil.isJpegFormats(inputImage.format)) {
            // `exif` was assigned above for every JPEG input or the call already threw.
            Preconditions.checkNotNull(exif, "JPEG image must have exif.")
            val size = Size(inputImage.width, inputImage.height)
            // Only the rotation the EXIF tag does not already cover is applied. For example,
            // requested 90 and EXIF 90 leave 0, so a 640x480 image keeps its size; requested 90
            // and EXIF 0 swap it to 480x640.
            val rotationDegrees = processingRequest.mRotationDegrees - exif!!.getRotation()
            val rotatedOutputSize: Size = if (TransformUtils.is90or270(TransformUtils.within360(rotationDegrees))) {
                Size(size.height, size.width)
            } else {
                size
            }

            // Get the transform that rotates the output image by the remaining rotation.
            val rectToRect = TransformUtils.getRectToRect(
                RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()),
                RectF(0f, 0f, rotatedOutputSize.width.toFloat(), rotatedOutputSize.height.toFloat()),
                rotationDegrees,  /*mirror*/false
            )

            // Apply the transform to get the correct crop rect
            val cropRectForDisplay = RectF(processingRequest.mCropRect)
            // Mapping through a rotation can put left after right or top after bottom, so `sort`
            // restores ordered edges before rounding to integer pixels.
            rectToRect.mapRect(cropRectForDisplay)
            cropRectForDisplay.sort()
            val displayCropRect = Rect().apply {
                cropRectForDisplay.round(this)
            }
            // The packet reports the EXIF rotation, because the remaining rotation is already
            // folded into the size, crop rect and transform.
            val rotation = exif!!.getRotation()
            // Copying the request's matrix before `postConcat` leaves the request's own transform
            // untouched while extending it to the rotated output.
            val fromOriginalToSensor = Matrix(processingRequest.mSensorToBufferTransform)
            fromOriginalToSensor.postConcat(rectToRect)
            val captureResult: CameraCaptureResult =
                if (inputImage.imageInfo is CameraCaptureResultImageInfo) {
                    (inputImage.imageInfo as CameraCaptureResultImageInfo).mCameraCaptureResult
                } else {
                    // Without a `CameraCaptureResultImageInfo`, `LoadClass(4)` cast to
                    // `CameraCaptureResult` is used instead.
                    LoadClass(4) as CameraCaptureResult
                }
            inputImage.format
            return AutoValue_Packet(inputImage, exif, inputImage.format, rotatedOutputSize, displayCropRect,
                rotation, fromOriginalToSensor, captureResult)
        }

        // Pass-through path, reached for non-JPEG images or when the quirk is present: the buffer
        // size and the request's crop rect, rotation and transform are used unchanged.
        val cropRect = processingRequest.mCropRect
        // Get CameraCaptureResult for ProcessingRequest. If not available, construct a fake one.
        val captureResult: CameraCaptureResult =
            if (inputImage.imageInfo is CameraCaptureResultImageInfo) {
                (inputImage.imageInfo as CameraCaptureResultImageInfo).mCameraCaptureResult
            } else {
                LoadClass(4) as CameraCaptureResult
            }
        val rotationDegrees = processingRequest.mRotationDegrees
        val sensorToBufferTransformMatrix = processingRequest.mSensorToBufferTransform
        val size = Size(inputImage.width, inputImage.height)
        if (ImageUtil.isJpegFormats(inputImage.format)) {
            // For JPEG input on the quirk path, `exif` is still set by the parsing step above.
            Preconditions.checkNotNull(exif, "JPEG image must have Exif.")
        }
        return AutoValue_Packet(inputImage, exif, inputImage.format, size, cropRect, rotationDegrees,
            sensorToBufferTransformMatrix, captureResult)
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Any {
        // A null provider uses the platform's provider search order. An unknown algorithm throws
        // NoSuchAlgorithmException in both branches.
        return if (provider == null) {
            KeyFactory.getInstance(algorithm)
        } else {
            KeyFactory.getInstance(algorithm, provider)
        }
    }

    /**
     * The result is always null. With classId 11 the task is not inspected; otherwise a failed
     * task is logged with its exception, and no error is thrown.
     */
    override fun then(task: zzw): Any? {
        return when (classId) {
            11 -> null
            else -> {
                if (!task.isSuccessful) {
                    Log.e(
                        "FirebaseCrashlytics",
                        "Error fetching settings.",
                        task.exception)
                }
                null
            }
        }
    }

    /**
     * Casts `input` to the type its branch expects, so a mismatched input throws
     * ClassCastException.
     */
    override fun zza(input: Any): Any = when (classId) {
        18 -> {
            val recognizedText = input as zzl
            val textRotationDegrees = zzk.zzb(recognizedText.zzb)
            // When `zzat.zzb` is true for `zze`, the first `Text.Line` argument becomes an empty
            // string. The same test on `zzg` substitutes "und".
            val languageCode = if (zzat.zzb(recognizedText.zze)) "" else recognizedText.zze
            val boundingBox = zzk.zza(textRotationDegrees)
            val recognizedLanguage = if (zzat.zzb(recognizedText.zzg)) "und" else recognizedText.zzg
            zzxa.zza(Arrays.asList(*recognizedText.zza), LoadClass(19))
            val language = recognizedText.zzb.zze
            // The `Text.Line` is built from the two derived strings and the `zzk.zza` and
            // `zzk.zzb` results, with null as its last argument.
            Text.Line(languageCode, boundingBox, textRotationDegrees, recognizedLanguage, null)
        }
        else -> {
            val rxBlock = input as zzuz
            // Fields `zza` through `zzd` are copied into the block in order, and `zzxa.zza` is
            // then called over `zze` with `zzd(0)` before the block is returned.
            val textBlock = Text.TextBlock(rxBlock.zza, rxBlock.zzb, rxBlock.zzc, rxBlock.zzd, null)
            val effect = zzd(0)
            zzxa.zza(rxBlock.zze, effect)
            textBlock
        }
    }
}
