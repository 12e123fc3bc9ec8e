// Stand-in for the camera QR scanner view of me.dm7.barcodescanner:zbar, whose AAR holds only Android
// native libraries and cannot load on a desktop JVM. It has only the members QrScanActivity calls; no
// camera is opened. A scan reaches the app as the library hands it: ResultHandler.handleResult(Result).
package me.dm7.barcodescanner.zbar

import android.content.Context
import android.widget.FrameLayout

class ZBarScannerView(context: Context) : FrameLayout(context) {

    interface ResultHandler {
        fun handleResult(result: Result?)
    }

    var flash: Boolean = false

    // The handler, the look of the viewfinder and the camera's own settings: with no camera, no frame is
    // decoded here, so there is nothing to hand on, draw or drive.
    fun setResultHandler(handler: ResultHandler?) {}
    fun setBorderColor(color: Int) {}
    fun setLaserColor(color: Int) {}
    fun setBorderStrokeWidth(width: Int) {}
    fun setSquareViewFinder(isSquare: Boolean) {}
    fun setupScanner() {}
    fun setAutoFocus(autoFocus: Boolean) {}
    fun startCamera() {}
    fun stopCamera() {}
    fun stopCameraPreview() {}
    fun resumeCameraPreview(handler: ResultHandler?) {}
}
