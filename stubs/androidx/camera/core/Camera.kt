/*
 * Stand-in for CameraX (not served by the registries here): the bound camera, its controls and
 * what it reports, with only the members that the scanner calls. Torch and zoom are kept as state.
 */
package androidx.camera.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun enableTorch(torch: Boolean)
    fun setZoomRatio(ratio: Float)
}

interface CameraInfo {
    val lensFacing: Int
    val zoomState: LiveData<ZoomState>
    fun hasFlashUnit(): Boolean
}

class ZoomState(val zoomRatio: Float, val maxZoomRatio: Float)

/** The one camera of the stand-in device: a back camera with a flash and a 1x to 5x zoom. */
internal class StandInCamera : Camera, CameraControl, CameraInfo {
    private var torchOn = false
    private val zoom = MutableLiveData(ZoomState(1f, 5f))

    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val lensFacing: Int get() = CameraSelector.LENS_FACING_BACK
    override val zoomState: LiveData<ZoomState> get() = zoom
    override fun hasFlashUnit(): Boolean = true
    override fun enableTorch(torch: Boolean) { torchOn = torch }
    override fun setZoomRatio(ratio: Float) {
        zoom.postValue(ZoomState(ratio.coerceIn(1f, 5f), 5f))
    }
}
