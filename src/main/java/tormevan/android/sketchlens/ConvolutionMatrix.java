package tormevan.android.sketchlens;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A square weight matrix applied to each colour channel: the weighted sum of a pixel's
 * neighbourhood, divided by Factor, plus Offset.
 */
public class ConvolutionMatrix {

	public double[][] Matrix;
	public double Factor = 1;
	public double Offset = 0;

	public ConvolutionMatrix(int size) {
		Matrix = new double[size][size];
	}

	public void setAll(double value) {
		for (int x = 0; x < Matrix.length; x++)
			for (int y = 0; y < Matrix[x].length; y++)
				Matrix[x][y] = value;
	}

	/**
	 * Convolves every inner pixel with its 3x3 neighbourhood. Border pixels and alpha are kept,
	 * and each channel is clamped to 0..255.
	 */
	public static Bitmap computeConvolution3x3(Bitmap src, ConvolutionMatrix matrix) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] result = pixels.clone();

		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				double red = 0, green = 0, blue = 0;
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						int p = pixels[(y + i - 1) * width + x + j - 1];
						red += Color.red(p) * matrix.Matrix[i][j];
						green += Color.green(p) * matrix.Matrix[i][j];
						blue += Color.blue(p) * matrix.Matrix[i][j];
					}
				}
				result[y * width + x] = Color.argb(Color.alpha(pixels[y * width + x]),
						clamp(red / matrix.Factor + matrix.Offset),
						clamp(green / matrix.Factor + matrix.Offset),
						clamp(blue / matrix.Factor + matrix.Offset));
			}
		}
		return Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}
