/*
 * Stand-in for CameraX (not served by the registries here): the preview and image-analysis use
 * cases with their builders, and the frame handed to an analyzer, with only the members that the
 * scanner calls. The stand-in has no renderer, so a preview shows nothing.
 */
package androidx.camera.core

import android.media.Image
import android.util.Size
import java.util.concurrent.Executor

abstract class UseCase internal constructor()

class Preview private constructor() : UseCase() {
    /** Nothing is rendered, so the provider is never asked for a surface. */
    fun setSurfaceProvider(provider: SurfaceProvider?) = Unit

    fun interface SurfaceProvider { fun onSurfaceRequested() }

    class Builder {
        fun setTargetResolution(resolution: Size): Builder = this
        fun build(): Preview = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    internal var executor: Executor? = null
        private set
    internal var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer { fun analyze(image: ImageProxy) }

    /**
     * Frames come at the picture's size, upright and one at a time (the next once the last is
     * closed), as the scanner's options ask.
     */
    class Builder {
        fun setTargetResolution(resolution: Size): Builder = this
        fun setOutputImageRotationEnabled(enabled: Boolean): Builder = this
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    val width: Int
    val height: Int
    override fun close()
}
