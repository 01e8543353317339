/*
 * Builds an NV21 byte array from a three-plane camera Image. Luma rows are copied out without row
 * padding and optionally passed through a transform. They are followed by chroma written as
 * interleaved V,U pairs at half resolution in both directions.
 */
package com.garterex.marking.scanner

import android.media.Image

object ImageUtils {
    fun getNV21(image: Image, processY: ((ByteArray) -> ByteArray)? = null): ByteArray {
        val width = image.width
        val height = image.height
        val planes = image.planes

        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]

        val ySize = width * height

        val nv21 = ByteArray(ySize * 3 / 2)

        // Y plane - extract to ByteArray first to allow processing
        val yBuffer = ByteArray(ySize)
        val yBufferSource = yPlane.buffer
        val yRowStride = yPlane.rowStride
        
        // Seeking to row * rowStride skips any padding after each source row, so the copy is
        // packed at exactly width bytes per row.
        for (row in 0 until height) {
            yBufferSource.position(row * yRowStride)
            yBufferSource.get(yBuffer, row * width, width)
        }

        // Apply Y processing if provided (e.g. CLAHE)
        val processedYBuffer = processY?.invoke(yBuffer) ?: yBuffer

        // Copy to NV21 (Y plane followed by interleaved V and U)
        System.arraycopy(processedYBuffer, 0, nv21, 0, ySize)

        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        var offset = ySize
        val uvWidth = width / 2
        val uvHeight = height / 2
        
        val uPixelStride = uPlane.pixelStride
        val uRowStride = uPlane.rowStride
        val vPixelStride = vPlane.pixelStride
        val vRowStride = vPlane.rowStride

        // NV21 expects V then U (Cr then Cb)
        for (row in 0 until uvHeight) {
            for (col in 0 until uvWidth) {
                // Using each plane's pixel stride lets the same loop read chroma planes whether
                // their samples are packed or spaced apart.
                val vIndex = row * vRowStride + col * vPixelStride
                val uIndex = row * uRowStride + col * uPixelStride
                
                nv21[offset++] = vBuffer[vIndex]
                nv21[offset++] = uBuffer[uIndex]
            }
        }

        return nv21
    }
}
