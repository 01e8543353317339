/*
 * Enhances local contrast in an 8-bit luminance plane by equalizing the histogram of each tile
 * with a clip limit. The plane is cut into 16x16 tiles. Each full tile gets a histogram that is
 * clipped, with the clipped counts spread back over all 256 bins. The running sum of that
 * histogram becomes a 256-entry lookup table for the tile. Each pixel is then mapped through the
 * tables of its tile and its right, lower and diagonal neighbours, blended by its position inside
 * the tile, and written to a new array of the same size.
 */
package com.garterex.marking.scanner

object CLAHE {

    private const val TILE_SIZE = 16
    private const val CLIP_LIMIT = 3.0f

    fun apply(
        yPlane: ByteArray,
        width: Int,
        height: Int
    ): ByteArray {

        // Only whole tiles are counted: a plane 100 pixels wide gives 6 tiles across, and its last
        // 4 columns have no histogram of their own.
        val tilesX = width / TILE_SIZE
        val tilesY = height / TILE_SIZE

        val histograms =
            Array(tilesX * tilesY) {
                IntArray(256)
            }

        val luts =
            Array(tilesX * tilesY) {
                ByteArray(256)
            }

        // per-tile histograms
        for (ty in 0 until tilesY) {
            for (tx in 0 until tilesX) {

                val tileIndex =
                    ty * tilesX + tx

                for (y in 0 until TILE_SIZE) {
                    for (x in 0 until TILE_SIZE) {

                        val px = tx * TILE_SIZE + x
                        val py = ty * TILE_SIZE + y

                        if (px < width && py < height) {

                            val value =
                                yPlane[py * width + px]
                                    .toInt() and 0xFF

                            histograms[tileIndex][value]++
                        }
                    }
                }
            }
        }

        // clip histograms and build per-tile LUTs
        val totalPixels =
            (TILE_SIZE * TILE_SIZE)

        // With 256 pixels per tile this is 256 / 256 * 3 = 3, so any grey level seen more than
        // three times in a tile is cut down to 3.
        val clipLimit =
            (totalPixels / 256.0f *
                    CLIP_LIMIT).toInt()

        for (tile in histograms.indices) {

            var excess = 0

            for (i in 0 until 256) {

                if (histograms[tile][i] > clipLimit) {

                    excess +=
                        histograms[tile][i] - clipLimit

                    histograms[tile][i] = clipLimit
                }
            }

            // Spreads the clipped counts evenly. An excess of 300 gives 1 to every bin and 1 more
            // to the first 44 bins, so the tile total stays 256.
            val avgIncrease =
                excess / 256

            var remainder =
                excess % 256

            for (i in 0 until 256) {

                histograms[tile][i] += avgIncrease

                if (remainder > 0) {
                    histograms[tile][i]++
                    remainder--
                }
            }

            // cdf
            var sum = 0

            for (i in 0 until 256) {

                sum += histograms[tile][i]

                // Scales the running count to 0..255. Since each tile totals 256, the last bin
                // maps to 255 and a running count of 128 maps to 127.
                luts[tile][i] =
                    ((sum * 255f) / totalPixels)
                        .toInt()
                        .toByte()
            }
        }

        val output =
            ByteArray(yPlane.size)

        for (y in 0 until height) {
            for (x in 0 until width) {

                // pixels past the last full tile use the edge tile
                val tx =
                    minOf(x / TILE_SIZE, tilesX - 1)

                val ty =
                    minOf(y / TILE_SIZE, tilesY - 1)

                val rx =
                    x % TILE_SIZE

                val ry =
                    y % TILE_SIZE

                val tileIndex =
                    ty * tilesX + tx

                val i00 =
                    tileIndex

                // At the right or bottom edge, a neighbour that does not exist falls back to the
                // current tile, so the blend there uses fewer distinct tables.
                val i10 =
                    if (tx + 1 < tilesX)
                        tileIndex + 1
                    else
                        tileIndex

                val i01 =
                    if (ty + 1 < tilesY)
                        (ty + 1) * tilesX + tx
                    else
                        tileIndex

                val i11 =
                    when {
                        tx + 1 < tilesX &&
                                ty + 1 < tilesY ->
                            i01 + 1

                        tx + 1 < tilesX ->
                            tileIndex + 1

                        ty + 1 < tilesY ->
                            i01

                        else ->
                            tileIndex
                    }

                val pixel =
                    yPlane[y * width + x]
                        .toInt() and 0xFF

                val v00 =
                    luts[i00][pixel]
                        .toInt() and 0xFF

                val v10 =
                    luts[i10][pixel]
                        .toInt() and 0xFF

                val v01 =
                    luts[i01][pixel]
                        .toInt() and 0xFF

                val v11 =
                    luts[i11][pixel]
                        .toInt() and 0xFF

                // The weight runs from 0 at the tile's left or top pixel to 15/16 at its last one.
                // For x = 24, rx = 8 and fx = 0.5, so tiles 1 and 2 count equally.
                val fx =
                    rx / TILE_SIZE.toFloat()

                val fy =
                    ry / TILE_SIZE.toFloat()

                val top =
                    v00 * (1 - fx) + v10 * fx

                val bottom =
                    v01 * (1 - fx) + v11 * fx

                val interpolated =
                    (1 - fy) * top + bottom * fy

                output[y * width + x] =
                    interpolated.toInt()
                        .toByte()
            }
        }

        return output
    }
}
