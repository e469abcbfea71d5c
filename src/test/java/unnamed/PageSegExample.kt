/*
 * Runs a script of calls against the plug-in under Robolectric. Building MainActivity makes the
 * stub engine register one method-call handler. Each non-blank line of the calls file becomes a
 * MethodCall on that handler, and results, channel messages and started activities are printed.
 * After each call the main looper is idled 25 times with 20 ms sleeps, about half a second, so
 * work the plug-in posts back from other threads can finish.
 */
package unnamed

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command, which `mvn test` does not run by itself: plays the Dart side, calling
 * the plug-in with each line of the file -Dcalls names (`method key=value …`; digits are an Int,
 * `@path` that file's bytes) and printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class PageSegExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.dartSide = { _, message -> println("message: ${message?.let { Charsets.UTF_8.decode(it) }}") }
        // single() fails unless exactly one channel handler was registered.
        val handler = messenger.handlers.values.single()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            println("call: $line")
            val words = line.trim().split(" ")
            val arguments = words.drop(1).associate { word ->
                val (key, value) = word.split("=", limit = 2)
                // img=@a.jpg becomes the bytes of a.jpg, width=40 becomes the Int 40, and anything
                // else stays a String.
                key to if (value.startsWith("@")) File(value.drop(1)).readBytes() else value.toIntOrNull() ?: value
            }
            handler.onMethodCall(MethodCall(words[0], arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = println("result: $result")
                override fun notImplemented() = println("not implemented")
            })
            repeat(25) {
                shadowOf(Looper.getMainLooper()).idle()
                generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("started: ${it.toUri(0)}") }
                Thread.sleep(20)
            }
        }
    }
}
