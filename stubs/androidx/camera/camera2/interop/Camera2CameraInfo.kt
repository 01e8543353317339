/*
 * Stand-in for CameraX's Camera2 interop (not served by the registries here). The stand-in device
 * reports no stream configurations, so the scanner keeps the default resolution.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.impl.CameraMetadataNative
import androidx.camera.core.CameraInfo

object Camera2CameraInfo {
    @JvmStatic
    fun extractCameraCharacteristics(cameraInfo: CameraInfo): CameraCharacteristics =
        CameraCharacteristics(CameraMetadataNative())
}
