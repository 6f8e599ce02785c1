/*
 * Stand-in for the registrant that Flutter's tool generates from the app's plugins: this build
 * has none to register.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
