/*
 * Renders FaceOverlayScreen on the front-camera page in a Robolectric activity. Camera frames come
 * from a PNG file named in ProcessCameraProvider.IMAGE_PROPERTY. The test advances the main looper
 * one virtual second at a time while frames keep arriving, until the face step's timeout fires. It
 * reads the screen's texts by walking the Compose semantics tree from the view hierarchy's compose
 * root. Proofs and failures sent through FaceActions are collected in lists for the asserts.
 */
package com.ralbedor.guard.n1.face

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceCameraTest {
    /**
     * The temporary file that holds the frame image fed to the camera.
     */
    private val photo = File.createTempFile("face", ".png")
    private val failures = mutableListOf<CaptureFailure>()
    private val proofs = mutableListOf<FaceProof>()
    /**
     * The activity controller exists from the start but is only set up in showCamera.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun clear() {
        // Leaving the page releases the camera and its analysis.
        activity.destroy()
        // The property is cleared so later tests do not get this image.
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        photo.delete()
    }

    /** The camera sees an empty wall. */
    private fun camera() {
        // A 480 × 640 portrait frame filled with one flat colour, so it has no face in it.
        val image = BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(180, 190, 210)
            fillRect(0, 0, 480, 640)
            dispose()
        }
        ImageIO.write(image, "png", photo)
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, photo.path)
    }

    /**
     * Collects the Text values of a node and then of its children recursively, in tree order, from
     * the unmerged tree.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    /**
     * Depth-first search for the first view that is a Compose root, or null if there is none.
     */
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /** The face step's camera page, shown on the front camera. */
    private fun showCamera(): ComponentActivity {
        // Grants CAMERA before setup, so the page opens the camera instead of reporting a
        // permission failure.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        return activity.setup().get().apply {
            setContent {
                // Attempt 1 with no reason. The second FaceActions lambda records proofs and the
                // third records failures.
                FaceOverlayScreen(FaceOverlay.Camera(1, null), FaceActions({}, { proofs += it }, { failures += it }, {}))
            }
        }
    }

    /** The texts [activity] shows once [done] holds for them, or after 30 s. */
    private fun shownWhen(activity: ComponentActivity, done: (List<String>) -> Boolean): List<String> {
        // A 30 s deadline on the wall clock.
        val until = System.currentTimeMillis() + 30_000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < until) {
            // Each round runs the pending main-thread work, so callbacks and recomposition catch
            // up before the texts are read.
            shadowOf(Looper.getMainLooper()).idle()
            // The !! fails the test if no Compose root is found in the window.
            shown = texts(composeRoot(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
            if (done(shown)) break
            Thread.sleep(20)
        }
        return shown
    }

    /** With no face in view the gesture is never seen, and after 20 s the step fails its liveness. */
    @Test
    fun noFaceEndsTheStepAsALivenessFailure() {
        camera()
        val activity = showCamera()
        // A second at a time, with frames still coming in between.
        repeat(21) {
            // The real sleep gives the camera time to deliver frames between jumps of the virtual
            // clock.
            Thread.sleep(150)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The texts are not used: this waits up to 30 s for the failure callback.
        shownWhen(activity) { failures.isNotEmpty() }
        assertEquals(listOf(CaptureFailure.Timeout), failures)
        assertEquals(emptyList<FaceProof>(), proofs)
    }
}
