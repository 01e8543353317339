/*
 * Stand-in for CameraX's PreviewView (not served by the registries here). The stand-in device has
 * no renderer, so the view stays a plain dark surface under the scanner's overlay.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }

    init {
        setBackgroundColor(Color.DKGRAY)
    }
}
