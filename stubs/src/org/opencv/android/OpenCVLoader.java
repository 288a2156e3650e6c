// Stand-in for OpenCV's Android loader: loads the native library that the served OpenCV Java API
// brings for this machine, as the Android loader loads the app's bundled one.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
