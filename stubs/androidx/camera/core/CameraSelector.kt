/*
 * Stand-in for CameraX (not served by the registries here): only the members that the scanner
 * calls. The stand-in camera is a device of its own, see ProcessCameraProvider.
 */
package androidx.camera.core

class CameraSelector private constructor(private val lensFacing: Int) {
    fun filter(cameraInfos: List<CameraInfo>): List<CameraInfo> = cameraInfos.filter { it.lensFacing == lensFacing }

    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
