/*
 * Scans camera frames for barcodes with ML Kit, at most one frame per 100 ms. Each accepted frame
 * has its luma enhanced by CLAHE, is repacked as NV21, cropped to its central 70% and scanned. If
 * that scan finds nothing usable, a luma-inverted copy of the same crop is scanned. If the first
 * scan fails, the whole uncropped frame is scanned instead. The barcode nearest the centre wins:
 * its box goes to lastBarcodeBox in upright full-frame coordinates and its text goes to the
 * callback. The ImageProxy stays open until the last scan for the frame ends.
 */
package com.garterex.marking.scanner

import android.graphics.ImageFormat
import android.graphics.Rect
import android.util.Log
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

object ScannerService {

    /**
     * Shared by all callers of this object. A frame arriving within FRAME_INTERVAL of the last
     * accepted one is dropped.
     */
    private var lastAnalyzed = 0L
    private const val FRAME_INTERVAL = 100L
    /**
     * Written only from scan callbacks. It becomes null when the inverted or full-frame scan finds
     * no usable barcode.
     */
    var lastBarcodeBox: Rect? = null
        private set

    /**
     * Cuts a rectangle out of an NV21 frame of srcWidth x srcHeight and returns it as a new NV21
     * frame of cropW x cropH. The rectangle must lie inside the source, and cropW and cropH must
     * be even so the chroma rows line up.
     */
    private fun cropNV21(
        nv21: ByteArray,
        srcWidth: Int,
        srcHeight: Int,
        cropX: Int,
        cropY: Int,
        cropW: Int,
        cropH: Int
    ): ByteArray {

        val ySize = cropW * cropH

        val result = ByteArray(ySize * 3 / 2)

        var index = 0

        // Y
        for (y in 0 until cropH) {

            val srcPos =
                (cropY + y) * srcWidth + cropX

            System.arraycopy(
                nv21,
                srcPos,
                result,
                index,
                cropW
            )

            index += cropW
        }

        // UV
        val uvOffset = srcWidth * srcHeight

        // Each source chroma row holds srcWidth bytes of V,U pairs for two luma rows, so crop row
        // y reads source chroma row cropY / 2 + y. The start column is rounded down to even so a
        // copy never begins on a U byte. For cropX = 96 and cropW = 448 it copies 224 pairs per
        // row.
        for (y in 0 until cropH / 2) {

            val srcPos =
                uvOffset +
                        (cropY / 2 + y) * srcWidth +
                        (cropX - (cropX % 2))

            System.arraycopy(
                nv21,
                srcPos,
                result,
                index,
                cropW
            )

            index += cropW
        }

        return result
    }

    /**
     * Returns the barcode whose box centre is nearest the centre of a w x h frame, measured by
     * squared distance. Barcodes without a box or with empty text are skipped, the first of equal
     * distances wins, and null comes back when none qualifies.
     */
    fun findBestCenteredBarcode(
        barcodes: List<Barcode>,
        w: Int,
        h: Int
    ): Barcode? {

        if (barcodes.isEmpty()) {
            return null
        }

        var best: Barcode? = null
        var bestDistance = Double.MAX_VALUE

        val cx = w / 2
        val cy = h / 2

        for (barcode in barcodes) {

            val box =
                barcode.boundingBox
                    ?: continue

            if (barcode.rawValue.isNullOrEmpty()) {
                continue
            }

            val dx =
                (box.centerX() - cx).toDouble()

            val dy =
                (box.centerY() - cy).toDouble()

            val distance =
                dx * dx + dy * dy

            if (distance < bestDistance) {

                bestDistance =
                    distance

                best =
                    barcode
            }
        }

        return best
    }

    fun process(
        scanner: BarcodeScanner,
        proxy: ImageProxy,
        onCodeScanned: (String) -> Unit
    ) {

        val now =
            System.currentTimeMillis()

        // A skipped frame must still be closed, or CameraX will not deliver the next one.
        if (now - lastAnalyzed < FRAME_INTERVAL) {
            proxy.close()
            return
        }

        lastAnalyzed = System.currentTimeMillis()

        val mediaImage =
            proxy.image ?: run {
                proxy.close()
                return
            }

        try {

            val rotation =
                proxy.imageInfo.rotationDegrees

            val w =
                mediaImage.width

            val h =
                mediaImage.height

            val yPlaneBuffer =
                ByteArray(w * h)

            val yBufferSource =
                mediaImage.planes[0]
                    .buffer

            val yRowStride =
                mediaImage.planes[0]
                    .rowStride

            for (row in 0 until h) {

                yBufferSource.position(
                    row * yRowStride
                )

                yBufferSource.get(
                    yPlaneBuffer,
                    row * w,
                    w
                )
            }

            val optimizedY =
                CLAHE.apply(
                    yPlaneBuffer,
                    w,
                    h
                )

            // The lambda ignores the plane getNV21 passes in and returns the CLAHE output, so the
            // first w * h bytes of nv21 are the enhanced luma.
            val nv21 =
                ImageUtils.getNV21(
                    mediaImage
                ) {
                    optimizedY
                }

            // NEGATIF
            val nv21Negative =
                nv21.copyOf()

            // Only the luma bytes are inverted. The chroma after w * h stays as copied.
            for (i in 0 until w * h) {

                val value =
                    nv21[i]
                        .toInt() and 0xFF

                nv21Negative[i] =
                    (255 - value)
                        .toByte()
            }

            // ===============================
            // CROP %70 MERKEZ
            // ===============================

            val cropPercent =
                0.70f

            // Clearing the low bit rounds the size down to even, as cropNV21 needs. A 640 x 480
            // frame gives a 448 x 336 crop at offset 96, 72.
            val cropW =
                (w * cropPercent)
                    .toInt() and 1.inv()

            val cropH =
                (h * cropPercent)
                    .toInt() and 1.inv()

            val cropX =
                (w - cropW) / 2

            val cropY =
                (h - cropH) / 2

            // ML Kit gives boxes in the upright image, so with a 90 or 270 degree rotation the
            // sides swap, and so do the centred crop's offsets within the frame.
            val upright = rotation % 180 == 0
            val (boxW, boxH) = if (upright) cropW to cropH else cropH to cropW
            val (boxX, boxY) = if (upright) cropX to cropY else cropY to cropX

            val croppedNV21 =
                cropNV21(
                    nv21,
                    w,
                    h,
                    cropX,
                    cropY,
                    cropW,
                    cropH
                )

            val inputImage =
                InputImage.fromByteArray(
                    croppedNV21,
                    cropW,
                    cropH,
                    rotation,
                    ImageFormat.NV21
                )

            // The proxy stays open here because the listeners below still read its image, and each
            // listener path closes it when done.
            scanner.process(inputImage)
                .addOnSuccessListener { barcodes ->

                    // CROP İÇİNDE EN MERKEZ
                    if (barcodes.isNotEmpty()) {

                        val best =
                            findBestCenteredBarcode(
                                barcodes,
                                boxW,
                                boxH
                            )

                        val absoluteBox =
                            best?.boundingBox

                        // Rect.offset moves the box in place from crop coordinates to full-frame
                        // ones.
                        absoluteBox?.offset(
                            boxX,
                            boxY
                        )

                        lastBarcodeBox =
                            absoluteBox

                        // A hit with text ends work on the frame here. With no hit, or a hit
                        // without text, control falls through to the inverted scan.
                        best?.rawValue?.let { rawValue ->

                            onCodeScanned(rawValue)

                            proxy.close()
                            return@addOnSuccessListener
                        }
                    }

                    // NEGATIF FALLBACK
                    val croppedNegative =
                        cropNV21(
                            nv21Negative,
                            w,
                            h,
                            cropX,
                            cropY,
                            cropW,
                            cropH
                        )

                    val negativeImage =
                        InputImage.fromByteArray(
                            croppedNegative,
                            cropW,
                            cropH,
                            rotation,
                            ImageFormat.NV21
                        )

                    scanner.process(
                        negativeImage
                    )
                        .addOnSuccessListener { barcodes2 ->

                            val best =
                                findBestCenteredBarcode(
                                    barcodes2,
                                    boxW,
                                    boxH
                                )

                            val absoluteBox =
                                best?.boundingBox

                            absoluteBox?.offset(
                                boxX,
                                boxY
                            )

                            lastBarcodeBox =
                                absoluteBox

                            best?.rawValue?.let { rawValue ->

                                onCodeScanned(rawValue)
                            }
                        }
                        .addOnCompleteListener {

                            proxy.close()
                        }
                }
                .addOnFailureListener {

                    // Runs when the cropped scan fails. It reads the original media image, so
                    // CLAHE and the crop are not applied, and the box is already in full-frame
                    // coordinates with no offset needed.
                    val fullInput =
                        InputImage.fromMediaImage(
                            mediaImage,
                            rotation
                        )

                    scanner.process(fullInput)
                        .addOnSuccessListener { barcodesFull ->

                            val bestFull =
                                findBestCenteredBarcode(
                                    barcodesFull,
                                    if (upright) w else h,
                                    if (upright) h else w
                                )

                            lastBarcodeBox =
                                bestFull
                                    ?.boundingBox

                            bestFull?.rawValue?.let { rawValue ->

                                onCodeScanned(rawValue)
                            }
                        }
                        .addOnCompleteListener {

                            proxy.close()
                        }
                }

        } catch (
            e: Exception
        ) {

            Log.e(
                "ScannerService",
                "Error in process",
                e
            )

            // Closes the frame when preparing or submitting a scan throws, so new frames keep
            // arriving.
            proxy.close()
        }
    }
}
