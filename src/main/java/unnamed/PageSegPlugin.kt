/*
 * Bridges a Flutter method channel to a native page-segmentation library for live camera frames,
 * still photos, perspective correction, deblurring and manual erasing. Camera frames are queued by
 * detectFrame in a synchronized list capped at ten. Once initPageSeg has run, a coroutine polls
 * every 100 ms while is_open and hands work to a single-thread executor. That executor detects the
 * newest frame and reports box JSON over a message channel, or "success" once recent scores
 * settle. detectImage stores its rotated bitmap in tmpBmp, which transImage later reads, so
 * detectImage must run before transImage.
 */
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log

import androidx.exifinterface.media.ExifInterface

import com.google.gson.Gson

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.JSONMessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.entity.BoxInfo
import io.flutter.plugins.entity.PageSeg
import io.flutter.plugins.utils.GoToScoreUtils
import io.flutter.plugins.utils.PDFPrintService
import io.flutter.plugins.utils.YUVUtil

import java.io.File
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class PageSegPlugin : MethodChannel.MethodCallHandler {
    /**
     * Both the method channel and the message channel use this name; the Dart side gets polling
     * results from the message channel, not as method results.
     */
    private val channelName = "leQi/pageSeg"
    private var is_init = false
    /**
     * Gates the polling loop; asyncBackground and openFrame set it, while clearFrame and
     * deletePageSeg clear it.
     */
    private var is_open = false
    private var is_focus = false
    /**
     * Last photo decoded and rotated by detectImage; transImage reads it and gets null until
     * detectImage has run.
     */
    private var tmpBmp: Bitmap? = null
    private var mContext: Activity
    /**
     * Handle to the polling coroutine, cancelled when initPageSeg runs again and by deletePageSeg.
     */
    private var backgroundLaunch: Job? = null
    /**
     * Sliding window of at most five recent detection scores, used to decide when the page has
     * stopped moving.
     */
    private var autoArray = ArrayList<Float>()
    /**
     * Synchronized because onMethodCall adds frames on the platform thread while the executor
     * reads and removes them.
     */
    private var list = Collections.synchronizedList(ArrayList<jobEntity>())
    private val messageChannel: BasicMessageChannel<Any?>
    var context: Activity
    private val channel:MethodChannel

    /**
     * A single thread makes detections run one at a time, in the order the polling loop submits
     * them.
     */
    private var detectService: ExecutorService? = null
    constructor(messenger: BinaryMessenger, context:Activity){
        mContext = context
        detectService = Executors.newSingleThreadExecutor()
        this.messageChannel = BasicMessageChannel(
                messenger, channelName, JSONMessageCodec.INSTANCE)
        this.context = context;
        this.channel = MethodChannel(messenger, channelName)
        this.channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initPageSeg" -> {
                list.clear()
                initPageSeg()
                result.success(is_init)
            }
            "detectFrame" -> {
                val bs = call.argument<ByteArray>("data")!!
                val width = call.argument<Int>("width")!!
                val height = call.argument<Int>("height")!!
                list.add(jobEntity(bs, width, height))
                // When the eleventh frame arrives, the oldest is dropped, so the list holds the
                // newest ten while the loop only ever takes the last one.
                if (list.size>10){
                    list.removeAt(0)
                }
                result.success(null)
            }
            "openFrame" -> {
                list.clear()
                autoArray.clear()
                is_open = true
                result.success(null)
            }
            "clearFrame" -> {
                is_open = false
                list.clear()
                autoArray.clear()
                result.success(null)
            }
            "printPdf"->{
                val pdfFilePath = call.argument<String>("pdfFilePath")
                val name = call.argument<String>("name")
                // The result is sent as soon as doPrintJob returns, without reporting how the
                // print job ends.
                PDFPrintService.doPrintJob(context,File(pdfFilePath))
                result.success(null)
            }
            "detectImage" -> {
                val path = call.argument<String>("path")!!
                val exif = ExifInterface(File(path))
                // An undefined, flipped or transposed orientation leaves the rotation at 0.
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                var rotationAngle = 0;
                // For example, ORIENTATION_ROTATE_90 becomes a 90 degree clockwise postRotate
                // below.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                // Decoding and detection run off the platform thread; replies go through
                // runOnUiThread because Flutter results must be sent on the main thread.
                GlobalScope.async {
                    var bitmap = BitmapFactory.decodeFile(path) ?: return@async context.runOnUiThread { result.success(null) }
                    val width: Int = bitmap.width
                    val height: Int = bitmap.height
                    val matrix = Matrix()
                    matrix.postRotate(rotationAngle.toFloat())
                    // For 90 or 270 degrees the dimensions swap, e.g. a 4000x3000 file becomes a
                    // 3000x4000 tmpBmp.
                    tmpBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
                    tmpBmp?.apply {
                        Log.e("detectImage size","width ${this.width} height ${this.height}")
                        val json = detectImage(Bitmap2Bytes(this),this.width,this.height)
                        context.runOnUiThread { result.success(json) }
                    }
                }
            }
            "transImage" -> {
               // If the box argument is missing, fromJson yields null, array stays null and
               // transImage only deblurs.
               val box = Gson().fromJson(call.argument<String>("box"), BoxInfo::class.java)
                var array: FloatArray? = null;
                if (box != null){
                    // Eight floats, ordered as four corner points x0,y0 through x3,y3.
                    array = floatArrayOf(
                            box.x0,box.y0,
                            box.x1,box.y1,
                            box.x2,box.y2,
                            box.x3,box.y3
                    )
                }
                // Runs synchronously on the platform thread, unlike detectImage.
                tmpBmp?.let {
                    val path = transImage(it,array)
                    result.success( path )
                } ?: run {
                    result.success( null )
                }
            }
            "handRemoveImage" -> {
                val path = call.argument<String>("path")
                path?. let{
                    val bitmap = BitmapFactory.decodeFile(path)
                    val removeImage = handRemoveImage(bitmap)
                    result.success(removeImage)
                }?:run{
                    result.success(null)
                }
            }
            "deletePageSeg"-> {
                is_open = false
                // Cancelling the loop stops new tasks from being submitted; the executor itself
                // stays alive.
                backgroundLaunch?.cancel()
                list.clear()
                result.success(null)
            }
            "toMarket"->{
                GoToScoreUtils.goToMarket(context, "com.leqi.ciweicuoti")
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun initPageSeg() {
        is_init =  PageSeg.init("page_sfv2_6641_v2_sim.mnn", "/data/data/com.leqi.leqiaicuoti/files/", true)
        asyncBackground()
    }

    private fun asyncBackground(){
        is_open = true
        // Cancelling first keeps repeated initPageSeg calls from stacking several polling loops.
        backgroundLaunch?.cancel()
        backgroundLaunch = GlobalScope.async {
            while (true) {
                // A task is submitted every 100 ms while is_open, so tasks queue on the single
                // thread when detection takes longer than that.
                delay(100);
                if (is_open){
                    //异步执行
                    detectService?.execute(){
                        if (list.isNotEmpty()){
                            // jobEntity equality compares the ByteArray by reference, so the
                            // remove below drops exactly this entry; older frames stay until the
                            // size cap pushes them out.
                            var job = synchronized(list) { list.lastOrNull() } ?: return@execute
                            val boxInfo = detectFrame(job.data,job.width,job.height)
                            Log.e("autoArray size", "${autoArray.size}")
                            list.remove(job)
                            boxInfo?. let {
                                // The first five scores only fill the window; from the sixth
                                // detection on, the oldest score is replaced and the spread is
                                // checked. Scores 100, 110, 120, 130, 140 give a mean of 120 and
                                // squared deviations summing to 1000, so the SD is sqrt(200) ≈
                                // 14.1 ≤ 30, which counts as in focus.
                                if (autoArray.size < 5) {
                                    autoArray.add(it.score);
                                } else {
                                    autoArray.removeAt(0);
                                    autoArray.add(it.score);
                                    val sd = calculateSD(autoArray);
                                    is_focus = sd <= 30
                                    Log.e("is_focus size", "${is_focus}")
                                    if (is_focus) {
                                        autoArray.clear()
                                        // Sends "success" instead of this frame's box; the window
                                        // is cleared, so the next "success" needs another six
                                        // detections.
                                        context.runOnUiThread { messageChannel.send("success") }
                                        return@execute
                                    }
                                }
                                context.runOnUiThread { messageChannel.send(Gson().toJson(it)) }

                            }?: run {
                                // A null message tells Dart that no page was found in this frame.
                                context.runOnUiThread { messageChannel.send(null) }
                            }
                        }
                    }

                }
            }
        }
    }

    private fun detectFrame(data: ByteArray, width: Int, height: Int): BoxInfo? {
        // Rotating the semi-planar YUV frame 90 degrees clockwise swaps its sides, hence height is
        // passed as width; only the first box is used, and a score of 0 counts as no detection.
        val infos: Array<BoxInfo>? = PageSeg.detect(YUVUtil.YUV420spRotate90Clockwise(data, width, height),height,width)

        infos?. let {
            if ( it.size>0 ){
                if (it[0].score == 0f) return null
                return it[0]
            }
        }
        return null
    }

    fun detectImage(data: ByteArray, width: Int, height: Int): String? {
        // Unlike detectFrame, the first box is returned even when its score is 0.
        val infos: Array<BoxInfo> = PageSeg.detectOnce(data, width, height)

        if ( infos.size>0 ){
            return Gson().toJson(infos[0])
        }
        return null
    }

    //透视变换
    private fun transImage(src: Bitmap, array: FloatArray?): String? {
        Log.e("src size","width ${src.width} height ${src.height}")
        var file:File? = null
        if (array != null) {
            // If the perspective transform leaves no output file, the untransformed source is
            // deblurred instead.
            file = doDeblur(doTranforms(src,array) ?: src)
        }else{
           file = doDeblur(src)
        };
        return file?.absolutePath;
    }

    //手动擦除
    private fun handRemoveImage(bitmap: Bitmap): String? {
        // Only the file name goes to the native call; the path is returned only if that name then
        // exists in the external cache directory.
        val destFile = File(context.externalCacheDir!!.absolutePath, "remove_${System.currentTimeMillis()}.png")
        PageSeg.remove(bitmap,destFile.name)
        return if (destFile.exists()) destFile.absolutePath else null
    }

    fun Bitmap2Bytes(bm: Bitmap): ByteArray {
        // A raw copy in the bitmap's own pixel layout with no header, e.g. 4000x3000 ARGB_8888
        // gives 48,000,000 bytes.
        val byteBuffer = ByteBuffer.allocate(bm.byteCount)
        bm.copyPixelsToBuffer(byteBuffer);
        return byteBuffer.array()
    }

    private fun doTranforms(bitmap: Bitmap, array: FloatArray):Bitmap? {
        // Names carry a millisecond timestamp, and the output is read back by decoding the file
        // from the external cache directory.
        val fileName = "transInfo_${System.currentTimeMillis()}.jpg"
        PageSeg.tranforms(bitmap, array, fileName)
        Log.e("aaaa",array.toString())
        val destFile = File(context.externalCacheDir!!.absolutePath, fileName)
       return if (destFile.exists()) {
           BitmapFactory.decodeFile(destFile.absolutePath)
        } else null
    }

    /**
     * Returns the deblurred JPEG file, or null if the native call left nothing under that name.
     */
    private fun doDeblur(bitmap: Bitmap): File? {
        Log.e("trans bmp size:","${bitmap.width}"+" / "+"${bitmap.height}");
        val fileName = "transInfo_${System.currentTimeMillis()}.jpg"
        PageSeg.deblur(bitmap, fileName)
        val destFile = File(context.externalCacheDir!!.absolutePath, fileName)
        return if (destFile.exists()) destFile else null
    }

    /**
     * Population standard deviation with a fixed divisor of 5; the only caller passes the window
     * when it holds exactly five scores.
     */
    fun calculateSD(numArray: ArrayList<Float>): Double {
        var sum = 0.0;
        var standardDeviation = 0.0;
        for (num in numArray) {
            sum += num
        }
        val mean = sum / 5;
        for (num in numArray) {
            standardDeviation += (num - mean).pow(2.0)
        }
        return sqrt(standardDeviation / 5);
    }

    /**
     * If createBitmap runs out of memory, the input is returned unchanged; otherwise the input is
     * recycled, so callers must not use bm afterwards.
     */
    fun rotateBitmap(bm: Bitmap, rotate: Int): Bitmap {
        val matrix = Matrix()
        matrix.setRotate(rotate.toFloat())
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
        } catch (e: OutOfMemoryError) {
        }
        if (bitmap == null) {
            bitmap = bm
        }
        if (bm != bitmap) {
            bm.recycle()
        }
        return bitmap
    }

    /**
     * One queued camera frame: raw YUV bytes plus the width and height they were captured at.
     */
    data class jobEntity(
            var data: ByteArray,
            var width: Int,
            var height: Int
    )

    companion object {
        private const val TAG = "PageSegPlugin"
    }
}
