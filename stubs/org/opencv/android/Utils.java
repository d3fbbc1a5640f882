// Replacement for OpenCV's Android Bitmap/Mat conversions, written in Java for the desktop OpenCV build (no Android natives).
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Copies pixels between Android bitmaps and OpenCV matrices.
 */
public class Utils {

	/**
	 * Fills mat with the bitmap's pixels as an RGBA CV_8UC4 matrix of the bitmap's size.
	 */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		byte[] bytes = new byte[pixels.length * 4];
		for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
			bytes[j] = (byte) (pixels[i] >> 16);
			bytes[j + 1] = (byte) (pixels[i] >> 8);
			bytes[j + 2] = (byte) pixels[i];
			bytes[j + 3] = (byte) (pixels[i] >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, bytes);
	}

	/**
	 * Writes mat's pixels (CV_8UC4 RGBA, or CV_8UC3 RGB drawn opaque) into bmp, which has the
	 * mat's size. Like Android's version, it also writes into an immutable bitmap.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int channels = mat.channels();
		byte[] bytes = new byte[width * height * channels];
		mat.get(0, 0, bytes);

		int[] pixels = new int[width * height];
		for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
			int alpha = channels == 4 ? bytes[j + 3] & 0xFF : 0xFF;
			pixels[i] = (alpha << 24) | ((bytes[j] & 0xFF) << 16) | ((bytes[j + 1] & 0xFF) << 8) | (bytes[j + 2] & 0xFF);
		}

		if (bmp.isMutable()) {
			bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		} else {
			// setPixels refuses an immutable bitmap; its raw pixels, laid out by a mutable twin, may be copied in.
			Bitmap twin = Bitmap.createBitmap(width, height, bmp.getConfig());
			twin.setPixels(pixels, 0, width, 0, 0, width, height);
			ByteBuffer buffer = ByteBuffer.allocate(twin.getByteCount());
			twin.copyPixelsToBuffer(buffer);
			buffer.rewind();
			bmp.copyPixelsFromBuffer(buffer);
		}
	}
}
