/*
 * Runs the app's start and end against the stub HardwareService: once launched, the hardware
 * channel reports the service available with its three capabilities, and destroying the activity
 * unbinds it.
 */
package com.renvoria.stations

import com.renvoria.stations.TestHardware.call
import com.renvoria.stations.TestHardware.install
import com.renvoria.stations.TestHardware.launch
import com.renvoria.stations.TestHardware.service
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: Android launches the activity, whose bridge binds the launcher's service. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startBindsTheServiceAndDestroyUnbindsItOnce() {
        // The binder is installed before launch, since the bind made while the activity starts
        // must find it.
        install(service().onBind(null))
        val controller = launch()

        assertEquals(Answer(true), call(controller.get(), "isAvailable"))
        assertEquals(
            Answer(mapOf("gpio" to true, "led" to true, "serial" to true)),
            call(controller.get(), "getCapabilities"),
        )

        controller.destroy()
        // Exactly one unbound connection means destroy released the binding once, not twice.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections.size)
    }
}
