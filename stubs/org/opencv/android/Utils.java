// Replacement for OpenCV's Android Bitmap/Mat conversions, written in Java for the desktop OpenCV build (no Android natives).
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
		if (bmp == null) {
			throw new IllegalArgumentException("bmp == null");
		}
		if (mat == null) {
			throw new IllegalArgumentException("mat == null");
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		byte[] bytes = new byte[pixels.length * 4];
		for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
			int color = pixels[i];
			bytes[j] = (byte) (color >> 16);
			bytes[j + 1] = (byte) (color >> 8);
			bytes[j + 2] = (byte) color;
			bytes[j + 3] = (byte) (color >>> 24);
		}

		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, bytes);
	}

	/**
	 * Writes mat's pixels into bmp, which must have the same size. mat may be CV_8UC4 (RGBA),
	 * CV_8UC3 (RGB, drawn opaque) or CV_8UC1 (gray, drawn opaque). Like Android's version, it
	 * also writes into an immutable bitmap.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		if (mat == null) {
			throw new IllegalArgumentException("mat == null");
		}
		if (bmp == null) {
			throw new IllegalArgumentException("bmp == null");
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		if (mat.rows() != height || mat.cols() != width) {
			throw new IllegalArgumentException("Mat is " + mat.cols() + "x" + mat.rows()
					+ " but Bitmap is " + width + "x" + height);
		}
		int type = mat.type();
		int channels;
		if (type == CvType.CV_8UC4) {
			channels = 4;
		} else if (type == CvType.CV_8UC3) {
			channels = 3;
		} else if (type == CvType.CV_8UC1) {
			channels = 1;
		} else {
			throw new IllegalArgumentException("Mat type " + CvType.typeToString(type)
					+ " is not CV_8UC4, CV_8UC3 or CV_8UC1");
		}

		Mat source = mat.isContinuous() ? mat : mat.clone();
		byte[] bytes = new byte[width * height * channels];
		source.get(0, 0, bytes);

		int[] colors = new int[width * height];
		for (int i = 0, j = 0; i < colors.length; i++, j += channels) {
			int r;
			int g;
			int b;
			int a = 0xFF;
			if (channels == 1) {
				r = bytes[j] & 0xFF;
				g = r;
				b = r;
			} else {
				r = bytes[j] & 0xFF;
				g = bytes[j + 1] & 0xFF;
				b = bytes[j + 2] & 0xFF;
				if (channels == 4) {
					a = bytes[j + 3] & 0xFF;
				}
			}
			colors[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}

		if (bmp.isMutable()) {
			bmp.setPixels(colors, 0, width, 0, 0, width, height);
		} else {
			// setPixels refuses immutable bitmaps; copying raw pixels into them is allowed.
			bmp.copyPixelsFromBuffer(rawPixels(bmp, colors));
		}
	}

	/** Byte offsets of red, green, blue and alpha in an ARGB_8888 pixel, found by probing. */
	private static int[] argbLayout;

	/**
	 * Lays colors out in the bitmap's own memory format, for copyPixelsFromBuffer.
	 */
	private static ByteBuffer rawPixels(Bitmap bmp, int[] colors) {
		Bitmap.Config config = bmp.getConfig();
		if (config == Bitmap.Config.ARGB_8888) {
			int[] layout = argbLayout();
			boolean premultiplied = bmp.isPremultiplied();
			byte[] bytes = new byte[colors.length * 4];
			for (int i = 0, j = 0; i < colors.length; i++, j += 4) {
				int color = colors[i];
				int a = color >>> 24;
				int r = (color >> 16) & 0xFF;
				int g = (color >> 8) & 0xFF;
				int b = color & 0xFF;
				if (premultiplied && a != 0xFF) {
					r = (r * a + 127) / 255;
					g = (g * a + 127) / 255;
					b = (b * a + 127) / 255;
				}
				bytes[j + layout[0]] = (byte) r;
				bytes[j + layout[1]] = (byte) g;
				bytes[j + layout[2]] = (byte) b;
				bytes[j + layout[3]] = (byte) a;
			}
			return ByteBuffer.wrap(bytes);
		} else if (config == Bitmap.Config.RGB_565) {
			ByteBuffer buffer = ByteBuffer.allocate(colors.length * 2).order(ByteOrder.nativeOrder());
			for (int color : colors) {
				int r = (color >> 16) & 0xFF;
				int g = (color >> 8) & 0xFF;
				int b = color & 0xFF;
				buffer.putShort((short) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)));
			}
			buffer.rewind();
			return buffer;
		}
		throw new IllegalArgumentException("Immutable Bitmap of config " + config
				+ " can't be written; use ARGB_8888 or RGB_565");
	}

	/**
	 * Finds where each channel sits in an ARGB_8888 pixel's memory. Android devices store R,G,B,A
	 * but a desktop graphics build may store B,G,R,A, so a 1x1 bitmap is written and read back.
	 */
	private static synchronized int[] argbLayout() {
		if (argbLayout != null) {
			return argbLayout;
		}
		int[] channels = { 0x11, 0x22, 0x33, 0xFF };
		Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		probe.setPixel(0, 0, (channels[3] << 24) | (channels[0] << 16) | (channels[1] << 8) | channels[2]);
		ByteBuffer buffer = ByteBuffer.allocate(4);
		probe.copyPixelsToBuffer(buffer);
		probe.recycle();

		int[] layout = new int[4];
		for (int c = 0; c < 4; c++) {
			layout[c] = -1;
			for (int k = 0; k < 4; k++) {
				if ((buffer.get(k) & 0xFF) == channels[c]) {
					layout[c] = k;
				}
			}
			if (layout[c] < 0) {
				// Unknown layout: fall back to Android's R,G,B,A.
				layout = new int[] { 0, 1, 2, 3 };
				break;
			}
		}
		argbLayout = layout;
		return argbLayout;
	}
}
