/*
 * Stand-in for Flutter's PathUtils: the app's own Flutter data folder, where the Dart side keeps
 * <user>.schedule and widgetImages/.
 */
package io.flutter.util;

import android.content.Context;

public class PathUtils {

    public static String getDataDirectory(Context context) {
        return context.getDir("flutter", Context.MODE_PRIVATE).getPath();
    }
}
