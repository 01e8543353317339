/*
 * Stand-in for ML Kit's Barcode (see BarcodeScanning): the members that the scanner reads.
 */
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val rawValue: String?, val boundingBox: Rect?, val format: Int) {
    companion object {
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_QR_CODE = 256
    }
}
