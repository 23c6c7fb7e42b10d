// Stand-in for Flutter's Android embedding, which no registry here serves: the members this
// project calls.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/** The engine of one Flutter view; plugins reach Dart through [dartExecutor]. */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

/** The Dart side of an engine, with the messenger its channels talk over. */
class DartExecutor {
    /**
     * Here this is a local handler map, not a link to Dart.
     */
    val binaryMessenger = BinaryMessenger()
}
