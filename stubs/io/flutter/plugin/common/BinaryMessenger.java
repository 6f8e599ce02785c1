/*
 * Stand-in for Flutter's BinaryMessenger: method calls pass as objects, not encoded bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the Dart side over the named channel; a channel of no handler is not implemented. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
