/*
 * Combines many unrelated roles in one class: the integer id given to the primary constructor and
 * the single mutable slot zza decide which role an instance plays, and most methods cast zza to
 * the type their role needs. Secondary constructors fix the id and fill zza, for example with an
 * open helper for the SQLite driver, a state flow of counters, or a view for keyboard control. A
 * method whose cast does not match what zza holds throws ClassCastException, so each instance
 * should be used only through its own role's methods. The companion flag is the only state shared
 * across instances, and it is used by the logging path.
 */
package com.google.android.gms.tasks

import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.NeverEqualPolicy
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.SizeKt
import androidx.compose.ui.node.UiApplier
import androidx.compose.ui.text.platform.ImmutableBool
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.core.view.`SoftwareKeyboardControllerCompat$Impl30`
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.`AccessibilityNodeProviderCompat$AccessibilityNodeProviderApi26`
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.viewsintegration.`EmojiInputFilter$InitCallbackImpl`
import androidx.emoji2.viewsintegration.`EmojiTextViewHelper$SkippingHelper19`
import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.startup.StartupException
import com.google.android.gms.common.api.internal.`ListenerHolder$ListenerKey`
import com.google.android.gms.common.api.internal.`ListenerHolder$Notifier`
import com.google.android.gms.common.api.internal.`RegistrationMethods$Builder`
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest
import com.google.android.gms.common.moduleinstall.internal.zaf
import com.google.android.gms.common.moduleinstall.internal.zar
import com.google.android.gms.common.moduleinstall.internal.zay
import com.google.android.gms.common.moduleinstall.internal.zaz
import com.google.android.gms.dynamite.zzf
import com.google.android.gms.internal.base.zac
import com.google.android.gms.internal.location.zzdv
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.zzo
import com.google.android.play.core.integrity.aa
import com.google.android.play.core.integrity.aj
import com.google.android.play.integrity.internal.ax
import com.google.android.play.integrity.internal.ay
import com.google.common.flogger.`FluentLogger$Context`
import com.google.common.flogger.`LogContext$Key`
import com.google.common.flogger.backend.system.SimpleLogRecord
import com.google.crypto.tink.subtle.`EngineFactory$Policy`
import com.google.crypto.tink.subtle.EngineWrapper
import com.google.firebase.crashlytics.internal.settings.Settings
import com.google.firebase.crashlytics.internal.settings.SettingsJsonTransform
import com.ralbedor.guard.n1.ui.DutyViewModelCollector
import io.sentry.hints.SessionStartHint
import io.sentry.util.LoadClass
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.NoSuchPaddingException
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * The id never changes after construction, while zza may be replaced: several constructors first
 * store null and then assign zza in their bodies, and the constructor taking a char and an int
 * leaves it null.
 */
class zzb(@JvmField val `$r8$classId`: Int, @JvmField var zza: Any?) : Continuation, SQLiteDriver, OnCompleteListener, RemoteCall, `ListenerHolder$Notifier`, ay, `EngineFactory$Policy` {

    /**
     * The interface token, then the callbacks built from the completion source, then zza's feature
     * request are written to the parcel in that order before service.zac receives it with 1.
     */
    override fun accept(obj: Any, obj2: Any) {
        val taskCompletionSource = obj2 as TaskCompletionSource<*>
        val callbacks = zar(0, taskCompletionSource)
        val service = (obj as zaz).service as zaf
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(service.zab)
        zac.zad(parcel, callbacks)
        zac.zac(parcel, zza as ApiFeatureRequest)
        service.zac(parcel, 1)
    }

    constructor(c: Char, i: Int) : this(i, null as Any?)

    constructor(function: Function1<*, *>) : this(8, function as Lambda<*>)

    /**
     * Chooses zza by id: 3 takes a hint picked by API level, 7 takes a node provider wrapping this
     * instance, 21 takes a nested zzb built with id 0, and any other id takes a new zzw. Tracing
     * id 21: the nested call gets id 0, which matches none of 3, 7 or 21, so its zza is a zzw,
     * which is the layout cancel() expects.
     */
    constructor(i: Int, b: Byte) : this(i, null as Any?) {
        if (i == 3) {
            zza = if (Build.VERSION.SDK_INT >= 28) SessionStartHint(4) else LoadClass(6)
        } else if (i == 7) {
            zza = `AccessibilityNodeProviderCompat$AccessibilityNodeProviderApi26`(this)
        } else if (i != 21) {
            zza = zzw()
        } else {
            zza = zzb(0, 0.toByte())
        }
    }

    constructor(builder: `RegistrationMethods$Builder`, key: `ListenerHolder$ListenerKey`) : this(15, builder)

    constructor(client: zay, request: ApiFeatureRequest) : this(16, request)

    constructor(openHelper: SupportSQLiteOpenHelper) : this(12, openHelper)

    /**
     * From API 30 zza is a keyboard controller bound to the view; below that it is a zza object
     * built from the same view.
     */
    constructor(view: View) : this(6, null as Any?) {
        if (Build.VERSION.SDK_INT >= 30) {
            val impl30 = `SoftwareKeyboardControllerCompat$Impl30`(8, view)
            impl30.mView = view
            zza = impl30
        } else {
            zza = com.google.android.gms.tasks.zza(8, view)
        }
    }

    constructor(runnable: Runnable) : this(5, null as Any?) {
        zza = CopyOnWriteArrayList<Any>()
        HashMap<Any, Any>()
    }

    constructor(view: AppCompatTextView) : this(9, `EmojiTextViewHelper$SkippingHelper19`(view))

    /**
     * Starts i counters at zero inside a state flow; increment() updates this array.
     */
    constructor(i: Int) : this(11, MutableStateFlow(IntArray(i)))

    override fun a(): Any {
        return aa((zza as ax).a() as aj)
    }

    fun addExtraDataToAccessibilityNodeInfo(i: Int, accessibilityNodeInfoCompat: AccessibilityNodeInfoCompat?, str: String?, bundle: Bundle?) {
    }

    /**
     * Works only for the id-21 layout, where zza is a nested zzb whose own zza is a zzw.
     */
    fun cancel() {
        ((zza as zzb).zza as zzw).zze(null)
    }

    fun clipRect_N_I0leg(f: Float, f2: Float, f3: Float, f4: Float, i: Int) {
        (zza as UiApplier).canvas.clipRect_N_I0leg(f, f2, f3, f4, i)
    }

    suspend fun collect(collector: DutyViewModelCollector) {
        (zza as StateFlow<IntArray>).collect(collector)
        // Collecting a state flow never completes normally
        throw StartupException(9)
    }

    fun createAccessibilityNodeInfo(i: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    fun encode(b: Byte) {
        (zza as Parcel).writeByte(b)
    }

    fun encode(f: Float) {
        (zza as Parcel).writeFloat(f)
    }

    /**
     * Writes one type byte, then the float value unless the type equals the zero constant. The
     * zero type and any type matching none of the three constants both give byte 0, while a value
     * whose type is the second constant writes byte 1 and then its float.
     */
    fun encode__R2X_6o(j: Long) {
        val type = TextUnit.getType_UIouoOA(j)
        val b = if (TextUnitType.equals_impl0(type, 0L)) {
            0
        } else if (TextUnitType.equals_impl0(type, 4294967296L)) {
            1
        } else {
            if (TextUnitType.equals_impl0(type, 8589934592L)) 2 else 0
        }
        encode(b.toByte())
        if (!TextUnitType.equals_impl0(TextUnit.getType_UIouoOA(j), 0L)) {
            val f = TextUnit.getValue_impl(j)
            encode(f)
        }
    }

    fun findFocus(): AccessibilityNodeInfoCompat? {
        return null
    }

    /**
     * A load state of 1 returns a constant true; otherwise the caller gets a false state, which is
     * also handed, together with this instance, to an init callback registered on EmojiCompat.
     */
    fun getFontLoadState(): State<*> {
        val emojiCompat = EmojiCompat.get()
        if (emojiCompat.getLoadState() == 1) {
            return ImmutableBool(true)
        }
        val state = AnchoredGroupPath.mutableStateOf(false, NeverEqualPolicy.`INSTANCE$3`)
        emojiCompat.registerInitCallback(`EmojiInputFilter$InitCallbackImpl`(state, this))
        return state
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun getInstance(str: String): Any? {
        return (zza as EngineWrapper<*>).getInstance(str, null)
    }

    /**
     * Turns a failed log call into a new record: the level is raised to at least WARNING (FINE
     * becomes WARNING, SEVERE stays SEVERE), the exception is attached, and the message starts
     * with the error prefix and text, followed by the context details. The record counts as forced
     * only when the WAS_FORCED metadata equals true; missing metadata means not forced.
     */
    fun handleError(runtimeException: RuntimeException, context: `FluentLogger$Context`) {
        val simpleLogRecord = SimpleLogRecord(context)
        var level = context.level
        if (level.intValue() < Level.WARNING.intValue()) {
            level = Level.WARNING
        }
        simpleLogRecord.setLevel(level)
        simpleLogRecord.setThrown(runtimeException)
        val sb = StringBuilder("LOGGING ERROR: ")
        sb.append(runtimeException.message)
        sb.append('\n')
        SimpleLogRecord.safeAppend(context, sb)
        simpleLogRecord.setMessage(sb.toString())
        val logContextMetadata = context.metadata
        val z = logContextMetadata != null && logContextMetadata.findValue(`LogContext$Key`.WAS_FORCED) == true
        log(simpleLogRecord, z)
    }

    /**
     * Lock-free update: copies the current array, adds 1 at each index in set, and retries when
     * another writer replaced the value first; [0, 2, 5] with set {0, 2} becomes [1, 2, 6].
     * Indices in set outside the array change nothing, and an empty set returns before reading the
     * flow.
     */
    fun increment(set: Set<Int>) {
        if (set.isEmpty()) {
            return
        }
        do {
            val mutableStateFlow = zza as MutableStateFlow<Any>
            val array = (mutableStateFlow.value as IntArray)
            val updated = IntArray(array.size)
            for (i in array.indices) {
                updated[i] = if (set.contains(i)) array[i] + 1 else array[i]
            }
            if (mutableStateFlow.compareAndSet(array, updated)) {
                return
            }
        } while (true)
    }

    /**
     * Shrinks the size by f + f3 in width and f2 + f4 in height, then moves the origin by (f, f2);
     * a size of 100 x 50 with (10, 5, 20, 5) becomes 70 x 40 and translates by (10, 5). A negative
     * width or height throws before the size or canvas changes.
     */
    fun inset(f: Float, f2: Float, f3: Float, f4: Float) {
        val uiApplier = zza as UiApplier
        val canvas = uiApplier.canvas
        val sizeClone = SizeKt.Size(Size.getWidth_impl(uiApplier.getSize_NH_jbRc()) - (f3 + f), Size.getHeight_impl(uiApplier.getSize_NH_jbRc()) - (f4 + f2))
        if (!(Size.getWidth_impl(sizeClone) >= 0.0f && Size.getHeight_impl(sizeClone) >= 0.0f)) {
            throw IllegalArgumentException("Width and height must be greater than or equal to zero")
        }
        uiApplier.setSize_uvyYCjk(sizeClone)
        canvas.translate(f, f2)
    }

    /**
     * Only a forced record below the logger's level takes the bypass. A Logger subclass then gets
     * the record through a logger named after this one plus the __forced__ suffix and set to ALL.
     * If setting that level throws SecurityException, the shared flag turns on for every later
     * call, and the record goes straight to this logger's handlers and its parents'. A plain
     * Logger, or any call after the flag is set, also publishes directly, and everything else goes
     * through log() as usual.
     */
    fun log(simpleLogRecord: SimpleLogRecord, z: Boolean) {
        if (z && !(zza as Logger).isLoggable(simpleLogRecord.getLevel())) {
            (zza as Logger).getFilter()?.isLoggable(simpleLogRecord)
            if ((zza as Logger).javaClass != Logger::class.java && !cannotUseForcingLogger) {
                val logger = java.util.logging.Logger.getLogger("${(zza as Logger).getName()}.__forced__")
                try {
                    logger.setLevel(Level.ALL)
                } catch (e: SecurityException) {
                    cannotUseForcingLogger = true
                    java.util.logging.Logger.getLogger("").log(Level.SEVERE, "Forcing log statements with Flogger has been partially disabled.\nThe Flogger library cannot modify logger log levels, which is necessary to force log statements. This is likely due to an installed SecurityManager.\nForced log statements will still be published directly to log handlers, but will not be visible to the 'log(LogRecord)' method of Logger subclasses.\n")
                    val logger2 = zza as Logger
                    val handlers = logger2.getHandlers()
                    for (element in handlers) {
                        element.publish(simpleLogRecord)
                    }
                    if (logger2.getUseParentHandlers()) {
                        logger2.getParent()?.let { publish(it, simpleLogRecord) }
                    }
                    return
                }
                logger.log(simpleLogRecord)
                return
            }
            val logger2 = zza as Logger
            val handlers2 = logger2.getHandlers()
            for (element2 in handlers2) {
                element2.publish(simpleLogRecord)
            }
            if (logger2.getUseParentHandlers()) {
                logger2.getParent()?.let { publish(it, simpleLogRecord) }
            }
            return
        }
        (zza as Logger).log(simpleLogRecord)
    }

    /**
     * Only id 17 delivers zza to the listener as a location result; any other id leaves the
     * listener unused and calls zzc on zza's own zza.
     */
    override fun notifyListener(listener: zzo) {
        val i = `$r8$classId`
        val obj = zza
        if (i != 17) {
            (obj as zzdv).zza.zzc()
        } else {
            listener.onLocationResult(obj as LocationResult)
        }
    }

    /**
     * Each completion counts the latch down once, so a waiter on a latch of count n is released
     * after n completions.
     */
    override fun onComplete(task: zzw) {
        (zza as CountDownLatch).countDown()
    }

    override fun open(str: String): SQLiteConnection {
        val writableDatabase = (zza as androidx.sqlite.db.SupportSQLiteOpenHelper).writableDatabase
        return SupportSQLiteConnection(writableDatabase)
    }

    /**
     * Only settings_version 3 selects the LoadClass(16) transform; any other version logs an error
     * and uses SessionStartHint(14). A missing or non-numeric version makes getInt throw
     * JSONException, which reaches the caller.
     */
    fun parseSettingsJson(json: JSONObject): Settings {
        try {
            val version = json.getInt("settings_version")
            val transform: SettingsJsonTransform
            if (version != 3) {
                Log.e("FirebaseCrashlytics", "Could not determine SettingsJsonTransform for settings version $version. Using default settings values.", null)
                transform = SessionStartHint(14)
            } else {
                transform = LoadClass(16)
            }
            return transform.buildFromJson(zza as zzf, json)
        } catch (th: Throwable) {
            throw th
        }
    }

    fun performAction(i: Int, i2: Int, bundle: Bundle?): Boolean {
        return false
    }

    /**
     * Scales about the point j instead of the origin by moving to j, scaling and moving back, so j
     * itself stays fixed; scaling by 2 about (10, 10) maps (20, 10) to (30, 10).
     */
    fun scale_0AR0LA0(f: Float, f2: Float, j: Long) {
        val uiApplier = zza as UiApplier
        val canvas = uiApplier.canvas
        canvas.translate(Offset.getX_impl(j), Offset.getY_impl(j))
        canvas.scale(f, f2)
        canvas.translate(-Offset.getX_impl(j), -Offset.getY_impl(j))
    }

    @Throws(Exception::class)
    override fun then(task: zzw): Any? {
        return (zza as Callable<*>).call()
    }

    fun translate(f: Float, f2: Float) {
        (zza as UiApplier).canvas.translate(f, f2)
    }

    companion object {
        /**
         * Shared by all instances and read without locking; once a failed level change sets it,
         * nothing here clears it.
         */
        @Volatile
        @JvmField
        var cannotUseForcingLogger: Boolean = false

        @JvmStatic
        fun publish(logger: Logger, simpleLogRecord: SimpleLogRecord) {
            var logger: Logger? = logger
            while (logger != null) {
                for (element in logger.getHandlers()) {
                    element.publish(simpleLogRecord)
                }
                logger = if (logger.getUseParentHandlers()) logger.getParent() else null
            }
        }
    }
}
