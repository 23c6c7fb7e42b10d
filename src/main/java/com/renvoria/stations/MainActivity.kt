/*
 * Hosts the Flutter UI and ties one HardwareBridge to the engine's lifetime: it is attached when
 * the engine is configured and detached before the activity is destroyed.
 */
package com.renvoria.stations

import com.renvoria.stations.hardware.HardwareBridge
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterFragmentActivity() {
    private var hardwareBridge: HardwareBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        hardwareBridge = HardwareBridge(this).also { it.attach(flutterEngine) }
    }

    override fun onDestroy() {
        hardwareBridge?.detach()
        hardwareBridge = null
        super.onDestroy()
    }
}
