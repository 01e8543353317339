/*
 * Stand-in for CameraX (not served by the registries here): the process-wide camera provider with
 * the members that the scanner calls. Binding an analysis use case starts the stand-in device's
 * frames (androidx.camera.core.FrameFeed); unbinding, or the lifecycle's end, stops them.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FrameFeed
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val camera = StandInCamera()
    private var feed: FrameFeed? = null

    val availableCameraInfos: List<CameraInfo> get() = listOf(camera.cameraInfo)

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        require(cameraSelector.filter(availableCameraInfos).isNotEmpty()) { "No camera matches the selector" }
        unbindAll()
        useCases.filterIsInstance<ImageAnalysis>().firstOrNull()?.let { analysis ->
            val started = FrameFeed(analysis).also { it.start() }
            feed = started
            lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) started.stop()
            })
        }
        return camera
    }

    fun unbindAll() {
        feed?.stop()
        feed = null
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance) }
    }
}
