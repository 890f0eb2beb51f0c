// Stand-in for the Flutter engine's FlutterApplication (io.flutter.app): the real one starts the
// native engine's loader, which cannot run here. A plain Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
