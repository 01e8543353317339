/*
 * Stand-in for ML Kit barcode scanning: its detector is an Android-native library that can't load
 * on this JVM host, and its client needs ML Kit's start-up provider. This client decodes for real
 * with ZXing over the input's luma, keeps to the formats chosen in the options and answers with a
 * play-services Task, as ML Kit does. A GS1 code's FNC1 separators come back as GS (0x1D); the
 * leading FNC1, which only marks the code as GS1, is dropped.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private val formats = mutableSetOf<Int>()
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply {
            formats.add(format)
            formats.addAll(moreFormats.toList())
        }
        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats.toSet())
    }
}

interface BarcodeScanner : java.io.Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    private val ZXING_FORMATS = mapOf(
        Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE
    )

    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        private val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull { ZXING_FORMATS[it] },
            DecodeHintType.TRY_HARDER to true
        )

        override fun process(image: InputImage): Task<List<Barcode>> = try {
            Tasks.forResult(decode(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

        /** The client holds nothing that needs releasing. */
        override fun close() = Unit

        private fun decode(image: InputImage): List<Barcode> {
            // As ML Kit does, the image is first turned upright by its clockwise rotation, so the
            // boxes come back in upright coordinates.
            val w = image.width
            val h = image.height
            val (luma, width, height) = when (image.rotationDegrees) {
                90 -> Triple(ByteArray(w * h) { image.luma[(h - 1 - it % h) * w + it / h] }, h, w)
                180 -> Triple(ByteArray(w * h) { image.luma[w * h - 1 - it] }, w, h)
                270 -> Triple(ByteArray(w * h) { image.luma[(it % h) * w + w - 1 - it / h] }, h, w)
                else -> Triple(image.luma, w, h)
            }
            val source = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
            val results = try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
            } catch (e: NotFoundException) {
                return emptyList()
            }
            return results.map { result ->
                val points = result.resultPoints.filterNotNull()
                val box = if (points.isEmpty()) null else Rect(
                    points.minOf { it.x }.toInt(), points.minOf { it.y }.toInt(),
                    points.maxOf { it.x }.toInt(), points.maxOf { it.y }.toInt()
                )
                val format = ZXING_FORMATS.entries.first { it.value == result.barcodeFormat }.key
                Barcode(result.text.removePrefix("\u001D"), box, format)
            }
        }
    }
}
