// Stand-in for Flutter's Android embedding, which no registry here serves: only the members this project calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
