/*
 * Registers PageSegPlugin on the engine's binary messenger, passing this activity, when Flutter
 * configures the engine.
 */
package unnamed

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        PageSegPlugin(flutterEngine.dartExecutor.binaryMessenger, this)
    }
}
