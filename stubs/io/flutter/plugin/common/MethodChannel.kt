// Stand-in for Flutter's Android embedding, which no registry here serves: the members this
// project calls, and the engine's delivery of Dart's method calls to a channel's handler.
package io.flutter.plugin.common

/**
 * Keeps the handler set for each channel and delivers Dart's method calls to it; a call on a
 * channel with no handler is answered as not implemented.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    /** Delivers [call], made by Dart on [channel], to the handler set for it. */
    fun deliver(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // There is no codec here, and a handler's exception is not turned into an error reply as
        // it is in Flutter.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

/**
 * One call from Dart: the [method] name and its [arguments], a map of named values or null.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-map arguments give null here; Flutter's argument throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/**
 * A named channel for method calls between Dart and the host, over [messenger].
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to one call, given once. */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
