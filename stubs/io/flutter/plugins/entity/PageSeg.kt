// Stands in for the native page-segmentation library and its neural model, which can't be had
// here. Its answers are computed from the pixels it is given: the page is the bright pixels.
package io.flutter.plugins.entity

import android.app.ActivityThread
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import java.io.File
import kotlin.math.hypot
import kotlin.math.max

object PageSeg {
    fun init(model: String, dir: String, flag: Boolean) = true

    /** An NV21 frame: luma is its Y plane. */
    fun detect(nv21: ByteArray, width: Int, height: Int) = findPage(width, height) { nv21[it].toInt() and 0xff }

    /** RGBA pixels: luma is the mean of R, G and B. */
    fun detectOnce(rgba: ByteArray, width: Int, height: Int) =
        findPage(width, height) { i -> (0..2).sumOf { rgba[4 * i + it].toInt() and 0xff } / 3 }

    /** The corners are the extreme bright pixels; the score is the page's share of the image in per mille. */
    private fun findPage(width: Int, height: Int, luma: (Int) -> Int): Array<BoxInfo> {
        val corners = FloatArray(8)
        val best = IntArray(4) { Int.MIN_VALUE }
        var bright = 0
        for (y in 0 until height) for (x in 0 until width) {
            if (luma(y * width + x) <= 128) continue
            bright++
            val keys = intArrayOf(-(x + y), x - y, x + y, y - x)
            for (k in 0..3) if (keys[k] > best[k]) {
                best[k] = keys[k]
                corners[2 * k] = x.toFloat()
                corners[2 * k + 1] = y.toFloat()
            }
        }
        val c = corners
        return arrayOf(BoxInfo(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], bright * 1000f / (width * height)))
    }

    /** Warps the quad onto an upright rectangle as long as its longer opposite edges. */
    fun tranforms(bitmap: Bitmap, corners: FloatArray, fileName: String) {
        fun edge(a: Int, b: Int) = hypot(corners[2 * b] - corners[2 * a], corners[2 * b + 1] - corners[2 * a + 1])
        val width = max(edge(0, 1), edge(3, 2))
        val height = max(edge(1, 2), edge(0, 3))
        val matrix = Matrix()
        matrix.setPolyToPoly(corners, 0, floatArrayOf(0f, 0f, width, 0f, width, height, 0f, height), 0, 4)
        val out = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bitmap, matrix, null)
        save(out, fileName)
    }

    /** No model runs here: the bitmap is saved as it is. */
    fun deblur(bitmap: Bitmap, fileName: String) = save(bitmap, fileName)

    /** No model runs here: the bitmap is saved as it is. */
    fun remove(bitmap: Bitmap, fileName: String) = save(bitmap, fileName)

    private fun save(bitmap: Bitmap, fileName: String) {
        val format = if (fileName.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        File(ActivityThread.currentApplication().externalCacheDir, fileName).outputStream().use { bitmap.compress(format, 90, it) }
    }
}
