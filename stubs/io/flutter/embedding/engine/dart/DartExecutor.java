// Stand-in for the Flutter engine's DartExecutor (io.flutter.embedding.engine.dart): the real one
// runs Dart code in the native engine, which cannot run here. It only hands out the messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
