/*
 * Forwards hardware requests from a Flutter method channel to a bound service over Messenger IPC,
 * and returns the service's replies as channel results. attach registers the channel handler and
 * starts binding. The ServiceConnection callbacks then set or clear the messenger that every
 * transact call reads. Each call packs its channel arguments into a Bundle, and transact sends it
 * from a fresh worker thread that waits up to five seconds for one reply. Reply codes become
 * either a success or an UNAVAILABLE, TIMEOUT, DENIED or ERROR error, and worker-thread results
 * are posted back to the main thread.
 */
package com.renvoria.stations.hardware

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Thin client that proxies Flutter method channel calls to
 * com.renvoria.launcher.hardware.HardwareService.
 */
class HardwareBridge(private val context: Context) : MethodChannel.MethodCallHandler {

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected. While it is null,
     * transact fails at once with UNAVAILABLE.
     */
    private var serviceMessenger: Messenger? = null
    /**
     * True between connection and disconnection; isAvailable also requires a non-null messenger.
     */
    private var bound = false
    /**
     * True once bindService has accepted a request, even before the connection arrives; detach
     * unbinds only when it is set.
     */
    private var bindRequested = false
    /**
     * Worker threads post their results here so that MethodChannel.Result is answered on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Source of local serial session ids, starting at 1; 0 is what the serial calls send when
     * sessionId is missing.
     */
    private val sessionIds = AtomicInteger(1)

    fun attach(engine: FlutterEngine) {
        // Calls that arrive before onServiceConnected see a null messenger and get UNAVAILABLE.
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler(this)
        bind()
    }

    fun detach() {
        if (bindRequested) {
            // Errors from unbindService are ignored so the flags are always cleared.
            try {
                context.unbindService(connection)
            } catch (_: Exception) {
            }
            bindRequested = false
            bound = false
        }
    }

    private fun bind() {
        // Try each launcher package variant until one accepts the binding.
        val launchers = listOf(
            "com.renvoria.launcher",
            "com.renvoria.launcher.staging",
            "com.renvoria.launcher.lab",
            "com.renvoria.launcher.debug",
        )
        for (pkg in launchers) {
            val intent = Intent().apply {
                component = ComponentName(pkg, "com.renvoria.launcher.hardware.HardwareService")
                action = BIND_ACTION
            }
            try {
                // A false return or an exception moves on to the next package, and the first true
                // return ends the loop, so at most one binding is requested.
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    Log.i(TAG, "Binding to $pkg")
                    bindRequested = true
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "bind $pkg failed: ${e.message}")
            }
        }
        // With nothing bound, every transact fails with UNAVAILABLE and isAvailable returns false.
        Log.e(TAG, "HardwareService bind failed for all launcher package candidates")
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            serviceMessenger = Messenger(service)
            bound = true
            Log.i(TAG, "HardwareService connected")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceMessenger = null
            bound = false
            Log.w(TAG, "HardwareService disconnected")
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> result.success(bound && serviceMessenger != null)
            "getCapabilities" -> transact(MSG_GET_CAPABILITIES, Bundle(), result) { reply ->
                mapOf(
                    "gpio" to reply.getBoolean("gpio"),
                    "led" to reply.getBoolean("led"),
                    "serial" to reply.getBoolean("serial"),
                )
            }
            "setDigital" -> {
                val bundle = Bundle().apply {
                    // A missing channel is stored as null, and a missing high defaults to false.
                    putString("channel", call.argument("channel"))
                    putBoolean("high", call.argument("high") ?: false)
                }
                transact(MSG_SET_DIGITAL, bundle, result) { reply -> reply.getInt("rc") }
            }
            "readDigital" -> {
                val bundle = Bundle().apply {
                    putString("channel", call.argument("channel"))
                }
                transact(MSG_READ_DIGITAL, bundle, result) { reply -> reply.getInt("value") }
            }
            "setLedRgb" -> {
                val bundle = Bundle().apply {
                    putInt("r", call.argument("r") ?: 0)
                    putInt("g", call.argument("g") ?: 0)
                    putInt("b", call.argument("b") ?: 0)
                }
                transact(MSG_SET_LED_RGB, bundle, result) { true }
            }
            "setLedOff" -> transact(MSG_SET_LED_OFF, Bundle(), result) { true }
            "openSerial" -> {
                // The id is allocated here and passed to the service as arg1. On an OK reply it is
                // returned to Dart without reading the reply, so the first open yields 1 and the
                // next yields 2.
                val id = sessionIds.getAndIncrement()
                val bundle = Bundle().apply {
                    // Defaults are port RS_485 and baud 9600; path is sent only when provided.
                    putString("port", call.argument("port") ?: "RS_485")
                    putInt("baud", call.argument("baud") ?: 9600)
                    call.argument<String>("path")?.let { putString("path", it) }
                }
                transact(MSG_OPEN_SERIAL, bundle, result, sessionId = id) { id }
            }
            "writeSerial" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                val values = call.argument<List<Number>>("bytes") ?: emptyList()
                // Each number keeps only its low 8 bits, so 255 becomes byte -1 and 256 becomes 0.
                val bytes = ByteArray(values.size) { values[it].toInt().toByte() }
                val bundle = Bundle().apply {
                    putByteArray("payload", bytes)
                }
                transact(MSG_WRITE_SERIAL, bundle, result, sessionId = sessionId) { reply ->
                    reply.getInt("written")
                }
            }
            "readSerial" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                val maxBytes = call.argument<Int>("maxBytes") ?: 1024
                val bundle = Bundle().apply { putInt("maxBytes", maxBytes) }
                transact(MSG_READ_SERIAL, bundle, result, sessionId = sessionId) { reply ->
                    (reply.getByteArray("payload") ?: ByteArray(0)).map { it.toInt() and 0xFF }
                }
            }
            "closeSerial" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                transact(MSG_CLOSE_SERIAL, Bundle(), result, sessionId = sessionId) { true }
            }
            else -> result.notImplemented()
        }
    }

    private fun transact(
        what: Int,
        data: Bundle,
        result: MethodChannel.Result,
        sessionId: Int = 0,
        map: (Bundle) -> Any?,
    ) {
        // Read once, so a disconnect during this call cannot change the messenger used below.
        val messenger = serviceMessenger
        if (messenger == null) {
            result.error("UNAVAILABLE", "Hardware service not bound", null)
            return
        }
        // A new thread per call keeps the five-second wait off the main thread.
        Thread {
            try {
                val latch = CountDownLatch(1)
                var replyWhat = RESULT_ERROR
                var replyData: Bundle? = null
                // The reply handler runs on the main looper, stores the reply and releases the
                // latch. The countDown/await pair makes those writes visible to this thread.
                val client = Messenger(object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        replyWhat = msg.what
                        replyData = msg.data
                        latch.countDown()
                    }
                })
                // sessionId goes in arg1 and arg2 is always 0; non-serial calls send the default
                // sessionId of 0.
                val msg = Message.obtain(null, what, sessionId, 0)
                msg.data = data
                msg.replyTo = client
                messenger.send(msg)
                // After a timeout, a late reply still runs the handler but is ignored, and the
                // result is answered only once.
                if (!latch.await(5, TimeUnit.SECONDS)) {
                    mainHandler.post { result.error("TIMEOUT", "Hardware call timed out", null) }
                    return@Thread
                }
                if (replyWhat == RESULT_DENIED) {
                    mainHandler.post {
                        result.error("DENIED", replyData?.getString("error"), null)
                    }
                    return@Thread
                }
                if (replyWhat != RESULT_OK) {
                    mainHandler.post {
                        result.error("ERROR", replyData?.getString("error") ?: "failed", null)
                    }
                    return@Thread
                }
                // An OK reply without data is mapped from an empty Bundle, so getBoolean and
                // getInt read false or 0.
                val payload = map(replyData ?: Bundle())
                mainHandler.post { result.success(payload) }
            } catch (e: Exception) {
                // Covers send failures and exceptions thrown by map, reporting them as ERROR.
                mainHandler.post { result.error("ERROR", e.message, null) }
            }
        }.start()
    }

    companion object {
        private const val TAG = "HardwareBridge"
        private const val CHANNEL = "com.renvoria.stations/hardware"
        private const val BIND_ACTION = "com.renvoria.hardware.BIND"

        private const val MSG_GET_CAPABILITIES = 1
        private const val MSG_SET_LED_RGB = 2
        private const val MSG_SET_LED_OFF = 3
        private const val MSG_SET_DIGITAL = 4
        private const val MSG_READ_DIGITAL = 5
        private const val MSG_OPEN_SERIAL = 6
        private const val MSG_CLOSE_SERIAL = 7
        private const val MSG_WRITE_SERIAL = 8
        private const val MSG_READ_SERIAL = 9

        /**
         * Reply codes read from msg.what; any code other than OK or DENIED becomes ERROR.
         */
        private const val RESULT_OK = 100
        private const val RESULT_ERROR = 101
        private const val RESULT_DENIED = 102
    }
}
