/*
 * Drives the bridge's channel methods on a launched app and checks what Dart gets back. Most tests
 * bind the stub HardwareService, whose kept levels, LED colour and serial queues let a write be
 * checked by a later read. Others block launcher packages or install a hand-made Messenger to
 * reach the fallback, unavailable, denied and timeout answers.
 */
package com.renvoria.stations.hardware

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.renvoria.stations.Answer
import com.renvoria.stations.TestHardware.call
import com.renvoria.stations.TestHardware.install
import com.renvoria.stations.TestHardware.launch
import com.renvoria.stations.TestHardware.service
import com.renvoria.stations.TestHardware.unbindable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bridge's jobs, called on the channel of the launched app. */
@RunWith(RobolectricTestRunner::class)
class HardwareBridgeTest {
    private val launcher = "com.renvoria.launcher"

    @Test
    fun bindsTheNextLauncherWhenTheFirstRefuses() {
        unbindable(launcher)
        // Only the staging package can bind, so true means the bridge moved past the refused one.
        install(service().onBind(null), "$launcher.staging")

        assertEquals(Answer(true), call(launch().get(), "isAvailable"))
    }

    @Test
    fun withNoLauncherBoundCallsAreUnavailable() {
        unbindable(launcher, "$launcher.staging", "$launcher.lab", "$launcher.debug")
        val app = launch().get()

        assertEquals(Answer(false), call(app, "isAvailable"))
        // With no launcher bound, isAvailable answers false, but other calls fail with
        // UNAVAILABLE.
        assertEquals("UNAVAILABLE", call(app, "getCapabilities").code)
    }

    @Test
    fun digitalLevelsAreKeptPerChannel() {
        install(service().onBind(null))
        val app = launch().get()

        assertEquals(Answer(0), call(app, "setDigital", mapOf("channel" to "IN_1", "high" to true)))
        assertEquals(Answer(0), call(app, "setDigital", mapOf("channel" to "IN_2", "high" to false)))
        // Levels are kept per channel name; the stub also reads a channel that was never set as 0.
        assertEquals(Answer(1), call(app, "readDigital", mapOf("channel" to "IN_1")))
        assertEquals(Answer(0), call(app, "readDigital", mapOf("channel" to "IN_2")))
    }

    @Test
    fun ledColourIsSentAndSwitchedOff() {
        val service = service()
        install(service.onBind(null))
        val app = launch().get()

        assertEquals(Answer(true), call(app, "setLedRgb", mapOf("r" to 255, "g" to 128, "b" to 7)))
        assertEquals(listOf(255, 128, 7), service.led)
        assertEquals(Answer(true), call(app, "setLedOff"))
        assertEquals(null, service.led)
    }

    @Test
    fun serialSessionsWriteReadAndClose() {
        install(service().onBind(null))
        val app = launch().get()

        assertEquals(Answer(1), call(app, "openSerial"))
        assertEquals(Answer(2), call(app, "openSerial", mapOf("port" to "RS_232")))
        // The ints go over as bytes: 256 wraps to 0 and 255 reads back as 255, so reads come back
        // unsigned; written counts all three.
        assertEquals(Answer(3), call(app, "writeSerial", mapOf("sessionId" to 1, "bytes" to listOf(1, 255, 256))))
        assertEquals(Answer(listOf(1, 255, 0)), call(app, "readSerial", mapOf("sessionId" to 1)))
        call(app, "writeSerial", mapOf("sessionId" to 2, "bytes" to listOf(7, 8, 9)))
        // maxBytes 2 returns 7 and 8 and leaves 9 queued.
        assertEquals(Answer(listOf(7, 8)), call(app, "readSerial", mapOf("sessionId" to 2, "maxBytes" to 2)))
        assertEquals(Answer(true), call(app, "closeSerial", mapOf("sessionId" to 2)))
        // The stub's error text reaches Dart unchanged under code ERROR.
        val closed = Answer(null, "ERROR", "Serial session 2 is not open")
        assertEquals(closed, call(app, "readSerial", mapOf("sessionId" to 2)))
        // A missing sessionId is read as session 0.
        assertEquals(Answer(null, "ERROR", "Serial session 0 is not open"), call(app, "readSerial"))
    }

    @Test
    fun refusalsCarryTheServiceTextAndSilenceTimesOut() {
        // Denies getCapabilities (1) and never answers anything else.
        install(Messenger(Handler(Looper.getMainLooper()) { msg ->
            if (msg.what == 1) {
                val reply = Message.obtain(null, 102)
                reply.data = Bundle().apply { putString("error", "not permitted") }
                msg.replyTo.send(reply)
            }
            true
        }).binder)
        val app = launch().get()

        // The 102 reply comes back as DENIED with the service's text.
        assertEquals(Answer(null, "DENIED", "not permitted"), call(app, "getCapabilities"))
        // No reply comes for setLedOff, so the bridge ends the call with TIMEOUT.
        assertEquals(Answer(null, "TIMEOUT", "Hardware call timed out"), call(app, "setLedOff"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        install(service().onBind(null))

        // An unknown method name gives notImplemented rather than an ERROR.
        assertEquals(Answer(null, "notImplemented"), call(launch().get(), "reboot"))
    }
}
