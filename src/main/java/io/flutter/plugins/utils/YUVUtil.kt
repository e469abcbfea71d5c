/*
 * Turns NV21 frames clockwise: luma plane first, then the interleaved chroma pairs.
 */
package io.flutter.plugins.utils

object YUVUtil {
    /** Turns an NV21 frame 90° clockwise: the result is height wide and width high. */
    fun YUV420spRotate90Clockwise(data: ByteArray, width: Int, height: Int): ByteArray {
        val out = ByteArray(data.size)
        var i = 0
        // Each output row is a source column read bottom up: with width 2 and height 4, column 0
        // becomes 6, 4, 2, 0.
        for (x in 0 until width) for (y in height - 1 downTo 0) out[i++] = data[y * width + x]
        // The V/U pairs: half as many rows, each pair moved whole.
        for (x in 0 until width step 2) for (y in height / 2 - 1 downTo 0) {
            val pair = width * height + y * width + x
            out[i++] = data[pair]
            out[i++] = data[pair + 1]
        }
        return out
    }
}
