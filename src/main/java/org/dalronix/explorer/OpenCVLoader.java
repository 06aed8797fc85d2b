package org.dalronix.explorer;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * Loads OpenCV's native libraries for the org.opencv classes, from the bytedeco jars of this
 * machine's platform. Only the first call loads them; later calls return at once.
 */
public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized void load() {
        if (loaded)
            return;
        Loader.load(opencv_java.class);
        loaded = true;
    }

    private OpenCVLoader() {
    }
}
