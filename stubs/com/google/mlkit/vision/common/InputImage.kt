/*
 * Stand-in for ML Kit's InputImage: ML Kit's barcode detector is an Android-native library that
 * can't load on this JVM host, so the stand-in scanner (BarcodeScanning) decodes with ZXing. An
 * input keeps what that decoding reads: the luma plane of an NV21 array or of a YUV camera image.
 */
package com.google.mlkit.vision.common

import android.graphics.ImageFormat
import android.media.Image

class InputImage private constructor(
    val luma: ByteArray,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
) {
    companion object {
        @JvmStatic
        fun fromByteArray(byteArray: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int): InputImage {
            require(format == ImageFormat.NV21 || format == ImageFormat.YV12) { "Unsupported format $format" }
            return InputImage(byteArray, width, height, rotationDegrees)
        }

        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val luma = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luma, row * image.width, image.width)
            }
            return InputImage(luma, image.width, image.height, rotationDegrees)
        }
    }
}
