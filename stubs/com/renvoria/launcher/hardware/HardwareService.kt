// Stand-in for the launcher app's HardwareService, in front of the device's GPIO, LED and serial
// ports: a small working replacement that answers the same Messenger protocol.
package com.renvoria.launcher.hardware

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

/**
 * Keeps digital levels and the LED colour; a serial session, keyed by arg1, is a loopback. Each
 * request gets RESULT_OK (100) with its data, or RESULT_ERROR (101) with an "error" text.
 */
class HardwareService : Service() {
    private val levels = HashMap<String?, Boolean>()
    private val sessions = HashMap<Int, ArrayDeque<Byte>>()

    /** The colour last set as r, g, b, or null while the LED is off. */
    var led: List<Int>? = null
        private set

    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val reply = Message.obtain(null, 100)
            reply.data = try {
                answer(msg.what, msg.arg1, msg.data)
            } catch (e: IllegalStateException) {
                reply.what = 101
                Bundle().apply { putString("error", e.message) }
            }
            msg.replyTo.send(reply)
        }
    })

    override fun onBind(intent: Intent?) = messenger.binder!!

    /** Answers request [what], with codes MSG_* 1 to 9 as HardwareBridge numbers them. */
    private fun answer(what: Int, sessionId: Int, data: Bundle) = Bundle().apply {
        when (what) {
            1 -> listOf("gpio", "led", "serial").forEach { putBoolean(it, true) }
            2 -> led = listOf(data.getInt("r"), data.getInt("g"), data.getInt("b"))
            3 -> led = null
            4 -> {
                levels[data.getString("channel")] = data.getBoolean("high")
                putInt("rc", 0)
            }
            5 -> putInt("value", if (levels[data.getString("channel")] == true) 1 else 0)
            6 -> sessions[sessionId] = ArrayDeque()
            7 -> session(sessionId).also { sessions.remove(sessionId) }
            8 -> {
                val payload = data.getByteArray("payload") ?: ByteArray(0)
                session(sessionId).addAll(payload.toList())
                putInt("written", payload.size)
            }
            9 -> {
                val waiting = session(sessionId)
                putByteArray("payload", ByteArray(minOf(data.getInt("maxBytes"), waiting.size)) { waiting.removeFirst() })
            }
            else -> error("Unknown request $what")
        }
    }

    private fun session(id: Int) = sessions[id] ?: error("Serial session $id is not open")
}
