// Stands in for the Flutter engine's activity: onCreate makes the engine and configures it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty here, unlike Flutter, which registers generated plug-ins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
