/*
 * Tests the plug-in end to end under Robolectric, against the Flutter and PageSeg stubs. Each test
 * builds MainActivity, takes its one registered handler as the PageSegPlugin, and records what its
 * message channel sends to Dart. Answers and messages can come from background work posted to the
 * main looper, so the helpers pump that looper until they appear or time out. Frames and photos
 * hold bright pages whose expected corners and scores follow from pixel counts.
 */
package unnamed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import androidx.exifinterface.media.ExifInterface
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.entity.BoxInfo
import io.flutter.plugins.utils.PDFPrintService
import io.flutter.plugins.utils.YUVUtil
import java.io.File
import java.util.concurrent.CompletableFuture
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PageSegPluginTest {
    /**
     * JUnit makes a new instance per test, so every test gets a fresh activity, engine and
     * plug-in.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val plugin = messenger.handlers.values.single() as PageSegPlugin
    /**
     * Holds each message-channel send in order, as decoded JSON text, or null when null was sent.
     */
    private val messages = ArrayList<String?>()

    init {
        messenger.dartSide = { _, message -> messages.add(message?.let { Charsets.UTF_8.decode(it).toString() }) }
    }

    /** Calls the plug-in as the Dart side does; the answer is "not implemented" for an unknown method, and flagged off the main thread. */
    private fun call(method: String, vararg arguments: Pair<String, Any?>): CompletableFuture<Any?> {
        val answer = CompletableFuture<Any?>()
        plugin.onMethodCall(MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
            // A worker-thread result completes with a marker string, so any equality check on it
            // fails.
            override fun success(result: Any?) { answer.complete(if (Looper.getMainLooper().isCurrentThread) result else "off the main thread") }
            override fun notImplemented() { answer.complete("not implemented") }
        })
        return answer
    }

    /**
     * A call still unanswered after 10 s yields the string "no answer" instead of blocking.
     */
    private fun answer(method: String, vararg arguments: Pair<String, Any?>) = call(method, *arguments).let { await(10000) { it.isDone }; it.getNow("no answer") }

    /**
     * Returns quietly on timeout; callers then check messages, using 400 ms where none should
     * arrive.
     */
    private fun awaitMessages(count: Int, millis: Long = 5000) = await(millis) { messages.size >= count }

    /** Runs the main looper until [done], or for [millis]. */
    private fun await(millis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            // Runs what background work posted to the main looper; without this, no result or
            // message arrives.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A 40 x 30 NV21 frame, dark but for a bright page from (10, 5) to [right], [bottom]. */
    private fun frame(right: Int, bottom: Int) = ByteArray(40 * 30 * 3 / 2) { i ->
        if (i < 40 * 30 && i % 40 in 10 until right && i / 40 in 5 until bottom) -1 else 0
    }

    private fun sendFrame(data: ByteArray) = call("detectFrame", "data" to data, "width" to 40, "height" to 30)

    /**
     * Each message is a JSON string whose content is itself JSON, so it is decoded twice: first to
     * a String, then to BoxInfo.
     */
    private fun box(message: String?) = Gson().fromJson(Gson().fromJson(message, String::class.java), BoxInfo::class.java)

    private fun corners(box: BoxInfo) = floatArrayOf(box.x0, box.y0, box.x1, box.y1, box.x2, box.y2, box.x3, box.y3)

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("not implemented", answer("startScan"))
    }

    @Test
    fun framesSendBoxesThenSuccessWhenSteady() {
        assertEquals(true, answer("initPageSeg"))
        assertNull(answer("openFrame"))
        // Six identical frames: the first five come back as boxes and the sixth as "success", so a
        // page held steady is reported on the sixth.
        repeat(6) {
            sendFrame(frame(30, 20))
            awaitMessages(it + 1)
        }
        // Turned clockwise, the page spans x 10..24 and y 10..29 of a 30 x 40 frame.
        assertArrayEquals(floatArrayOf(10f, 10f, 24f, 10f, 24f, 29f, 10f, 29f), corners(box(messages[0])), 0f)
        // 20 x 15 bright pixels in a 40 x 30 frame is 300/1200, which is 250 per mille.
        assertEquals(250f, box(messages[4]).score)
        assertEquals("\"success\"", messages[5])

        messages.clear()
        call("openFrame")
        // Alternating a large page and a small one keeps detection unsteady, so all six replies
        // are boxes.
        repeat(6) {
            sendFrame(frame(if (it % 2 == 0) 40 else 15, if (it % 2 == 0) 30 else 10))
            awaitMessages(it + 1)
        }
        assertEquals(6, messages.size)
        assertTrue(messages.all { box(it).score > 0 })

        // A frame with no bright pixels is answered at once, and its one message is null.
        assertTrue(sendFrame(frame(0, 0)).isDone)
        awaitMessages(7)
        assertEquals(listOf(null), messages.drop(6))

        // After clearFrame, and after deletePageSeg even with a new openFrame, frames send
        // nothing: both 400 ms waits end with seven messages.
        assertNull(answer("clearFrame"))
        sendFrame(frame(30, 20))
        awaitMessages(8, 400)
        assertNull(answer("deletePageSeg"))
        call("openFrame")
        sendFrame(frame(30, 20))
        awaitMessages(8, 400)
        assertEquals(7, messages.size)
    }

    @Test
    fun detectImageTurnsByExifAndTransImageStraightensIt() {
        // Before any image is detected, transImage answers null.
        assertNull(answer("transImage"))
        // A 64 x 40 photo, a white page on black from (16, 8) to (48, 32), to be turned 90° clockwise.
        val photo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.BLACK)
            drawRect(16f, 8f, 48f, 32f, Paint().apply { color = Color.WHITE })
        }
        val path = File(activity.cacheDir, "photo.jpg").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) } }.path
        // With orientation 90 the photo is turned to 40 x 64 before detection, so x becomes 39 - y
        // and y becomes x: the rectangle lands at x 8..31, y 16..47.
        ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()

        val found = answer("detectImage", "path" to path) as String
        val box = Gson().fromJson(found, BoxInfo::class.java)
        assertArrayEquals(floatArrayOf(8f, 16f, 31f, 16f, 31f, 47f, 8f, 47f), corners(box), 0f)
        // 32 x 24 white pixels in a 64 x 40 image is 768/2560, which is 300 per mille.
        assertEquals(300f, box.score)

        val page = BitmapFactory.decodeFile(answer("transImage", "box" to found) as String)
        // The warp uses the longer opposite edges: 31 - 8 = 23 across and 47 - 16 = 31 down.
        assertEquals(23 to 31, page.width to page.height)
        for (x in 0 until page.width) for (y in 0 until page.height) assertTrue(Color.red(page.getPixel(x, y)) > 200)
        // Without a box, transImage saves the whole photo as turned by its Exif orientation.
        val copy = BitmapFactory.decodeFile(answer("transImage") as String)
        assertEquals(40 to 64, copy.width to copy.height)

        val erased = answer("handRemoveImage", "path" to path) as String
        assertTrue(erased.endsWith(".png") && File(erased).parentFile == activity.externalCacheDir && File(erased).exists())
        assertNull(answer("handRemoveImage"))
        assertNull(answer("detectImage", "path" to File(activity.cacheDir, "doc.txt").apply { writeText("no photo") }.path))
    }

    @Test
    fun yuvRotatesPlanesAndPairsClockwise() {
        val frame = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)
        // Luma columns read bottom up give 6, 4, 2, 0 and 7, 5, 3, 1; the chroma rows (8, 9) and
        // (10, 11) swap, each pair kept whole.
        assertArrayEquals(byteArrayOf(6, 4, 2, 0, 7, 5, 3, 1, 10, 11, 8, 9), YUVUtil.YUV420spRotate90Clockwise(frame, 2, 4))
    }

    @Test
    fun rotateBitmapSwapsSidesAndRecyclesInput() {
        val input = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        val turned = plugin.rotateBitmap(input, 90)
        assertEquals(2 to 3, turned.width to turned.height)
        // rotateBitmap recycles its input, so callers must not use that bitmap afterwards.
        assertTrue(input.isRecycled)
    }

    @Test
    fun toMarketOpensTheStorePage() {
        assertNull(answer("toMarket"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(Regex("market://details\\?id=[\\w.]+").matches(intent.dataString!!))
    }

    @Test
    fun printPdfHandsTheFileToPrintManager() {
        val pdf = File(activity.cacheDir, "doc.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        assertNull(answer("printPdf", "pdfFilePath" to pdf.path))
        // A log entry under the PrintManager tag is taken as proof that print() was reached.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isNotEmpty())

        val adapter = PDFPrintService(pdf)
        var info: PrintDocumentInfo? = null
        adapter.onLayout(null, PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
        }, null)
        assertEquals("doc.pdf", info!!.name)
        val out = File(activity.cacheDir, "printed.pdf")
        var written: Array<out PageRange>? = null
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE).use {
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, null, object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { written = pages }
            })
        }
        assertArrayEquals(pdf.readBytes(), out.readBytes())
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), written)
    }
}
