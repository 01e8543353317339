/*
 * Stand-in for a camera device (CameraX is not served here): frames made from a picture file.
 * The system property camera.standin.picture names the file (PNG, JPEG, ...); while an analysis
 * use case is bound, each frame is that picture as a YUV_420_888 image (luma from its pixels,
 * neutral chroma), a new one once the previous frame is closed. With no picture set, no frames.
 */
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

private const val PICTURE_PROPERTY = "camera.standin.picture"

internal class FrameFeed(private val analysis: ImageAnalysis) {
    @Volatile private var running = true
    private val free = Semaphore(1)
    private var cached: Pair<String, PictureFrame.Pixels>? = null

    private val thread = Thread({
        while (running) {
            if (!free.tryAcquire(50, TimeUnit.MILLISECONDS)) continue
            val pixels = System.getProperty(PICTURE_PROPERTY)?.let(::load)
            val executor = analysis.executor
            val analyzer = analysis.analyzer
            if (pixels == null || executor == null || analyzer == null || !running) {
                free.release()
                Thread.sleep(FRAME_MILLIS)
                continue
            }
            val proxy = PictureFrame(pixels, onClose = { free.release() })
            // A frame that the analyzer's executor refuses (shut down) is dropped.
            try {
                executor.execute { if (running) analyzer.analyze(proxy) else proxy.close() }
            } catch (e: java.util.concurrent.RejectedExecutionException) {
                proxy.close()
            }
            Thread.sleep(FRAME_MILLIS)
        }
    }, "camera-stand-in").apply { isDaemon = true }

    fun start() = thread.start()

    fun stop() { running = false }

    private fun load(path: String): PictureFrame.Pixels? {
        val file = File(path)
        val key = "$path@${file.lastModified()}"
        cached?.let { if (it.first == key) return it.second }
        val picture = (if (file.isFile) ImageIO.read(file) else null) ?: return null
        // Even sides, as YUV 4:2:0 needs.
        val w = picture.width and 1.inv()
        val h = picture.height and 1.inv()
        val luma = ByteArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val rgb = picture.getRGB(x, y)
            val r = rgb shr 16 and 0xFF
            val g = rgb shr 8 and 0xFF
            val b = rgb and 0xFF
            luma[y * w + x] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
        }
        return PictureFrame.Pixels(w, h, luma).also { cached = key to it }
    }

    private companion object {
        const val FRAME_MILLIS = 30L
    }
}

/** One frame: the ImageProxy and, behind it, the YUV_420_888 image. */
internal class PictureFrame(private val pixels: Pixels, private val onClose: () -> Unit) : ImageProxy, ImageInfo {
    class Pixels(val width: Int, val height: Int, val luma: ByteArray)

    private var closed = false

    override val image: Image = object : Image() {
        private val planes = arrayOf(
            plane(ByteBuffer.wrap(pixels.luma), pixels.width),
            neutralChroma(),
            neutralChroma()
        )

        override fun getFormat(): Int = ImageFormat.YUV_420_888
        override fun getWidth(): Int = pixels.width
        override fun getHeight(): Int = pixels.height
        override fun getTimestamp(): Long = System.nanoTime()
        override fun getTransform(): Int = 0
        override fun getScalingMode(): Int = 0
        override fun getPlanes(): Array<Plane> = planes
        override fun close() = this@PictureFrame.close()
    }

    override val imageInfo: ImageInfo get() = this
    override val rotationDegrees: Int get() = 0
    override val width: Int get() = pixels.width
    override val height: Int get() = pixels.height

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            onClose()
        }
    }

    private fun neutralChroma(): Image.Plane {
        val rowStride = pixels.width / 2
        val bytes = ByteArray(rowStride * (pixels.height / 2)) { 128.toByte() }
        return plane(ByteBuffer.wrap(bytes), rowStride)
    }

    private fun plane(buffer: ByteBuffer, rowStride: Int): Image.Plane = object : Image.Plane() {
        override fun getRowStride(): Int = rowStride
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = buffer
    }
}
