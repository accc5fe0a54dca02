package com.ralbedor.guard.n1

import com.ralbedor.guard.n1.ui.MainActivity
import android.content.Context
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.WorkManagerImpl
import androidx.work.Configuration
import androidx.test.core.app.ApplicationProvider
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.session.GuardCredentialStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubkeystore.FakeAndroidKeyStore
import stubserver.StubServer

/**
 * The program's start: the server stand-in, then MainActivity under Robolectric pointed at it.
 * `mvn -B test -Dtest=StartMainTest` writes the first screen to target/start/first-screen.png and
 * prints its text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartMainTest {
    private val server = StubServer()

    @Before fun start() {
        FakeAndroidKeyStore.install()
        // The device's WorkManager starts with the app; under Robolectric the test starts it.
        startWorkManager()
        // The shared store outlives a test in this JVM; each test starts signed out.
        synchronized(GuardCredentialStore.Companion) { GuardCredentialStore.instance = null }
        server.start(0)
        ApiEndpoints.base = server.baseUrl
    }

    @After fun stop() = server.stop()

    @Test fun opensTheSignInScreen() = launchMain { activity ->
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/start/first-screen.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = screenText(root)
        println("screenshot: ${png.absolutePath}\n--- screen text ---\n$text")
        assertTrue(text, "Inicia sesión" in text)
    }

    /** Every text and field of the Compose screens under [view], one a line, in screen order. */
    private fun screenText(view: View): String {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        fun find(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(view)
        return lines.joinToString("\n")
    }
}

/** Runs [body] with MainActivity started. */
internal fun launchMain(body: (Activity) -> Unit) {
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        body(activity)
    }
}

/** The device starts WorkManager with the app; under Robolectric the test starts an in-memory one. */
internal fun startWorkManager() {
    val config = Configuration.Builder().build()
    // WorkManager's own in-memory factory (what its testing library calls), reached by name.
    val create = Class.forName("androidx.work.impl.WorkManagerImplExtKt")
        .getMethod("createTestWorkManager", Context::class.java, Configuration::class.java, TaskExecutor::class.java)
    val context: Context = ApplicationProvider.getApplicationContext()
    WorkManagerImpl.setDelegate(create.invoke(null, context, config, WorkManagerTaskExecutor(config.taskExecutor)) as WorkManagerImpl)
}
