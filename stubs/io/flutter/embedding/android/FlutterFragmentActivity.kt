// Stand-in for Flutter's Android embedding, which no registry here serves: the members this
// project calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** Hosts a Flutter engine: creates it in [onCreate] and hands it to [configureFlutterEngine]. */
open class FlutterFragmentActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * This body is empty in the stub; Flutter's default registers the app's generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
