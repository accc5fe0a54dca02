/*
 * Checks PhotoStore with real Bitmap encoding and decoding in NATIVE graphics mode and
 * FakeAndroidKeyStore installed before each test. The first test saves a JPEG and checks that the
 * file holds other bytes, that it reads back equal in a new store, and that size and SHA-256
 * describe the plain shot, then that delete removes the file. The second test shows a camera shot
 * tagged as rotated is stored upright and scaled to the profile size.
 */
package com.ralbedor.guard.n1.evidence

import stubkeystore.FakeAndroidKeyStore
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Installed before each test, so every PhotoStore here runs against it.
     */
    @Before
    fun keystore() = FakeAndroidKeyStore.install()

    private fun jpeg(width: Int, height: Int): ByteArray {
        // A solid-colour bitmap of the given size, compressed to JPEG at quality 90.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    @Test
    fun aSavedPhotoIsEncryptedOnDiskAndReadsBackEqual() {
        val shot = jpeg(64, 48)
        val store = PhotoStore(context)
        val photo = store.save(1_700_000_000_000L, shot)

        // The bytes on disk differ from the shot, so the file is not the plain JPEG.
        assertFalse(File(photo.path).readBytes().contentEquals(shot))
        // A fresh PhotoStore reads the file back, so reading does not depend on the instance that
        // saved it.
        assertArrayEquals(shot, PhotoStore(context).read(photo))
        assertEquals(shot.size.toLong(), photo.sizeBytes)
        // The expected hash is taken from the plain shot, as lowercase hex.
        val sha = MessageDigest.getInstance("SHA-256").digest(shot).joinToString("") { "%02x".format(it) }
        assertEquals(sha, photo.sha256)
        store.delete(photo.path)
        assertFalse(File(photo.path).exists())
    }

    @Test
    fun aCameraShotIsStoredUprightAndWithinTheProfileSize() {
        // A 2000 × 1000 landscape shot written to the cache directory.
        val file = File(context.cacheDir, "shot.jpg").apply { writeBytes(jpeg(2000, 1000)) }
        ExifInterface(file).apply {
            // The EXIF tag says the image must be turned 90 degrees to show upright.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val store = PhotoStore(context)
        // Turned upright the shot is 1000 × 2000. Scaling the long side to the profile's 800 gives
        // 400 × 800, which the asserts expect.
        val photo = store.save(file.readBytes(), CaptureProfile("Capturar", "", 800))
        val stored = store.read(photo)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(stored, 0, stored.size, bounds)

        assertEquals(400, bounds.outWidth)
        assertEquals(800, bounds.outHeight)
    }
}
