/*
 * Helpers that run the app under Robolectric and talk to it as Dart would. install and unbindable
 * tell the shadow application how a bind to a launcher package's HardwareService turns out, so
 * they must run before launch starts the activity. call sends a MethodCall on the hardware
 * channel, turns whichever Result method runs into an Answer, and spins the main looper until one
 * arrives.
 */
package com.renvoria.stations

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import com.renvoria.launcher.hardware.HardwareService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What Dart got back: [value] on success, else an error [code] and its [message]. */
data class Answer(val value: Any?, val code: String? = null, val message: String? = null)

/** Installs a launcher's HardwareService under Robolectric and calls the app's channel as Dart. */
object TestHardware {
    /** Launches the app as Android does. */
    fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The service is built through its lifecycle; tests keep the object to read its state and pass
     * its binder to install.
     */
    fun service(): HardwareService = Robolectric.setupService(HardwareService::class.java)

    private fun component(pkg: String) = ComponentName(pkg, "com.renvoria.launcher.hardware.HardwareService")

    /** Lets a bind to [pkg]'s HardwareService connect to [binder]. */
    fun install(binder: IBinder, pkg: String = "com.renvoria.launcher") = shadowOf(RuntimeEnvironment.getApplication())
        .setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.renvoria.hardware.BIND").setComponent(component(pkg)), component(pkg), binder,
        )

    /**
     * Robolectric fails binds to these components, as if the package refused them.
     */
    fun unbindable(vararg pkgs: String) = pkgs.forEach {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(component(it))
    }

    /** Calls [method] on the hardware channel and runs the main looper until it is answered. */
    fun call(activity: MainActivity, method: String, args: Map<String, Any?>? = null): Answer {
        // Stays null until a Result method runs, which may happen only after the service replies.
        var answer: Answer? = null
        activity.flutterEngine!!.dartExecutor.binaryMessenger.deliver(
            "com.renvoria.stations/hardware", MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    answer = Answer(result)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer = Answer(null, errorCode, errorMessage)
                }

                override fun notImplemented() {
                    answer = Answer(null, "notImplemented")
                }
            },
        )
        // Replies come through the main looper, so it is idled in rounds until an answer comes or
        // 10 seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer ?: error("$method was not answered")
    }
}
