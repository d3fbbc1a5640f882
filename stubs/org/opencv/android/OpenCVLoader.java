// Replacement for OpenCV's Android loader: loads the desktop OpenCV Java library bundled by org.bytedeco:opencv.
package org.opencv.android;

import android.util.Log;

/**
 * Loads OpenCV's native library once for the whole process.
 */
public class OpenCVLoader {

	private static final String TAG = "OpenCVLoader";

	private static boolean tried = false;
	private static boolean loaded = false;

	/**
	 * Loads the library on the first call and returns whether it is available. Later calls return
	 * the first call's result without loading again.
	 */
	public static synchronized boolean initDebug() {
		if (tried) {
			return loaded;
		}
		tried = true;
		try {
			org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
			loaded = true;
		} catch (Throwable t) {
			Log.e(TAG, "OpenCV library could not be loaded", t);
			loaded = false;
		}
		return loaded;
	}
}
