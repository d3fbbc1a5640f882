// Replacement for OpenCV's Android loader: loads the desktop OpenCV Java library bundled by org.bytedeco:opencv.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

	/**
	 * Loads OpenCV's native library, which the first Mat needs, and returns whether it is there.
	 */
	public static boolean initDebug() {
		try {
			org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
			return true;
		} catch (Throwable t) {
			Log.e("OpenCVLoader", "OpenCV library could not be loaded", t);
			return false;
		}
	}
}
