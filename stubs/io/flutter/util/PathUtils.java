// Stand-in for the Flutter engine's PathUtils (io.flutter.util): part of the Flutter engine, which
// cannot run here. The app's Flutter data directory.
package io.flutter.util;

import android.content.Context;

public final class PathUtils {
    public static String getDataDirectory(Context context) {
        return context.getDir("flutter", Context.MODE_PRIVATE).getPath();
    }
}
