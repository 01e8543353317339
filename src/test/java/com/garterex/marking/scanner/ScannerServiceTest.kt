/*
 * Tests ScannerService.process with an ML Kit barcode client for DataMatrix and QR codes.
 * plainDecode feeds a picture's luma straight to ML Kit as NV21, to show what the decoder finds
 * without ScannerService. scanWithCamera binds an ImageAnalysis to the back camera under a bare
 * LifecycleOwner and wraps each frame so that it reports a chosen rotation. It passes frames to
 * ScannerService.process until a code is found, then unbinds. The tests check the decoded value,
 * ScannerService.lastBarcodeBox in upright frame coordinates, and that an inverted code is found
 * only through ScannerService.
 */
package com.garterex.marking.scanner

import android.graphics.ImageFormat
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import com.garterex.marking.GTIN_MILK
import com.garterex.marking.dataMatrixPicture
import com.garterex.marking.markCode
import com.garterex.marking.waitFor
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ScannerServiceTest {
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_QR_CODE).build()
    )
    private val dir: File = Files.createTempDirectory("pictures").toFile()

    @After
    fun tearDown() {
        System.clearProperty("camera.standin.picture")
    }

    /** Shows the picture to the stand-in camera and runs its frames through ScannerService. */
    private fun scanWithCamera(picture: File, rotation: Int = 0): String {
        System.setProperty("camera.standin.picture", picture.path)
        // The minimal owner the camera use case is bound to; unbindAll in the finally block
        // releases it even when waitFor fails.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        val provider = ProcessCameraProvider.getInstance(ApplicationProvider.getApplicationContext()).get()
        val analysis = ImageAnalysis.Builder().build()
        var found: String? = null
        // The analyzer runs on its own single thread. found is set there and polled from the test
        // thread by waitFor.
        analysis.setAnalyzer(Executors.newSingleThreadExecutor()) { proxy ->
            // The frame as a sensor mounted at this rotation gives it.
            val turned = object : ImageProxy by proxy, ImageInfo {
                // Every ImageProxy member is delegated to the real frame except imageInfo, which
                // returns this wrapper so that rotationDegrees reads as the chosen value.
                override val imageInfo: ImageInfo get() = this
                override val rotationDegrees: Int get() = rotation
            }
            ScannerService.process(scanner, turned) { found = it }
        }
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
        try {
            waitFor { found != null }
        } finally {
            provider.unbindAll()
        }
        return found!!
    }

    /** What the decoder finds in the picture's luma by itself, without ScannerService's passes. */
    private fun plainDecode(picture: File): List<Barcode> {
        val image = ImageIO.read(picture)
        // NV21 holds width*height luma bytes followed by width*height/2 chroma bytes. Filling with
        // 128, the neutral chroma value, leaves only the Y plane carrying the picture; a 640x480
        // frame takes 307200 + 153600 = 460800 bytes.
        val luma = ByteArray(image.width * image.height * 3 / 2) { 128.toByte() }
        // The low byte of getRGB is the blue channel, used as the luma value for each pixel.
        for (y in 0 until image.height) for (x in 0 until image.width) luma[y * image.width + x] = (image.getRGB(x, y) and 0xFF).toByte()
        // Rotation 0 here, so the decoder's coordinates are the picture's own.
        val task = scanner.process(InputImage.fromByteArray(luma, image.width, image.height, 0, ImageFormat.NV21))
        waitFor { task.isComplete }
        return task.result
    }

    @Test
    fun codeInTheCentreIsFoundWithItsBoxInFrameCoordinates() {
        val code = markCode(GTIN_MILK, "C1")
        val picture = dataMatrixPicture(code, File(dir, "centre.png"))
        assertEquals(listOf(code), plainDecode(picture).map { it.rawValue })

        assertEquals(code, scanWithCamera(picture))
        val box = ScannerService.lastBarcodeBox!!
        // The box must contain the frame centre (240, 240) and be 100 to 200 pixels wide, so it is
        // in the frame's pixel coordinates.
        assertTrue("$box", box.contains(240, 240) && box.width() in 100..200)
    }

    @Test
    fun boxOfARotatedFrameIsInUprightFrameCoordinates() {
        val code = markCode(GTIN_MILK, "R1")
        // A 640x480 frame with the code in its centre, at (320, 240).
        val square = ImageIO.read(dataMatrixPicture(code, File(dir, "square.png")))
        val wide = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        // The square is drawn at x 80 on a white canvas. For its centre to fall at (320, 240), it
        // must be 480 pixels wide and high: 80 + 240 = 320 and 0 + 240 = 240.
        wide.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 640, 480); drawImage(square, 80, 0, null) }
        val picture = File(dir, "wide.png").also { ImageIO.write(wide, "png", it) }

        assertEquals(code, scanWithCamera(picture, rotation = 90))
        // Turned upright the frame is 480x640, with the code's centre at (240, 320).
        val box = ScannerService.lastBarcodeBox!!
        // Allows up to 8 pixels either way from the expected centre.
        assertTrue("$box", abs(box.centerX() - 240) <= 8 && abs(box.centerY() - 320) <= 8)
    }

    @Test
    fun lightOnDarkCodeIsFoundOnlyByTheNegativePass() {
        val code = markCode(GTIN_MILK, "N1")
        val picture = dataMatrixPicture(code, File(dir, "negative.png"), inverted = true)
        // The plain decoder finds nothing in the inverted picture, so the code found next must
        // come from ScannerService's own handling.
        assertEquals(emptyList<Barcode>(), plainDecode(picture))

        assertEquals(code, scanWithCamera(picture))
    }
}
