// Stands in for the Flutter engine's channels: the messenger keeps each method channel's handler,
// and passes what a message channel sends on to the Dart side.
package io.flutter.plugin.common

import com.google.gson.Gson
import java.nio.ByteBuffer

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var dartSide: (channel: String, message: ByteBuffer?) -> Unit = { _, _ -> }

    /**
     * Calls dartSide at once on the sending thread; Flutter delivers to Dart asynchronously.
     */
    fun send(channel: String, message: ByteBuffer?) = dartSide(channel, message)
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also declares error(), absent here.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}

class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String, private val codec: JSONMessageCodec) {
    fun send(message: T?) = messenger.send(name, codec.encodeMessage(message))
}

class JSONMessageCodec private constructor() {
    fun encodeMessage(message: Any?): ByteBuffer? = message?.let { ByteBuffer.wrap(Gson().toJson(it).toByteArray()) }

    companion object {
        @JvmField
        val INSTANCE = JSONMessageCodec()
    }
}
