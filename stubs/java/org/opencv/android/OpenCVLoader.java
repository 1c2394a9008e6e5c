// Stand-in for OpenCV's Android glue (the served Android build carries only Android natives), written for this app's calls.
package org.opencv.android;

import android.util.Log;

import org.opencv.core.Mat;

/** Loads OpenCV's natives for the JVM from org.openpnp:opencv. */
public class OpenCVLoader {
    /** True when OpenCV's natives are usable: already loaded, or loaded now by nu.pattern.OpenCV. */
    public static boolean initDebug() {
        try {
            new Mat().release();
            return true;
        } catch (UnsatisfiedLinkError notLoadedYet) {
            // load below
        }
        try {
            nu.pattern.OpenCV.loadLocally();
            new Mat().release();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV natives not loaded", e);
            return false;
        }
    }
}
