/*
 * Checks two PictureTools filters on synthetic bitmaps under Robolectric. smooth is applied to a
 * lone black pixel on white and compared pixel by pixel with the values its weights give.
 * processBitmap must whiten an unevenly lit paper background and keep the drawn strokes dark.
 */
package tormevan.android.sketchlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureToolsTest {

	/** A photo of a sketch: dark strokes (a bar at y=40, a stem at x=100) on paper lit from one corner. */
	static Bitmap sketchPhoto() {
		Bitmap photo = Bitmap.createBitmap(200, 316, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 316; y++)
			for (int x = 0; x < 200; x++) {
				// Brightness grows with x+y: it is 150 at (0,0) and 150+514*90/516 = 239 at
				// (199,315). Blue is 10 lower, so the paper is neither white nor uniform.
				int light = 150 + (x + y) * 90 / 516;
				photo.setPixel(x, y, Color.rgb(light, light, light - 10));
			}
		Paint ink = new Paint();
		ink.setColor(Color.rgb(30, 30, 40));
		ink.setStrokeWidth(6);
		new Canvas(photo).drawLine(20, 40, 180, 40, ink);
		// Strokes are 6 px wide, so the bar covers about y 37..43 for x 20..180, and the stem x
		// 97..103 for y 60..280.
		new Canvas(photo).drawLine(100, 60, 100, 280, ink);
		return photo;
	}

	static boolean white(int pixel) {
		return Color.red(pixel) >= 250 && Color.green(pixel) >= 250 && Color.blue(pixel) >= 250;
	}

	static boolean dark(int pixel) {
		return Color.red(pixel) < 60 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
	}

	@Test
	public void smoothSpreadsALoneDarkPixelToItsNeighboursByTheWeights() {
		Bitmap src = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.WHITE);
		src.setPixel(3, 3, Color.BLACK);
		Bitmap out = PictureTools.smooth(src, 2);
		// Factor 8+2, Offset 1: centre (8*255+2*0)/10+1, neighbour (7*255+0+2*255)/10+1, rest clamped.
		for (int y = 1; y < 6; y++)
			for (int x = 1; x < 6; x++) {
				// d is the larger of the x and y distances from the centre, so d == 1 covers its 8
				// neighbours. The one-pixel border is not checked.
				int d = Math.max(Math.abs(x - 3), Math.abs(y - 3));
				int v = d == 0 ? 205 : d == 1 ? 230 : 255;
				assertEquals("(" + x + "," + y + ")", Color.rgb(v, v, v), out.getPixel(x, y));
			}
	}

	@Test
	public void processBitmapWhitensUnevenPaperAndKeepsStrokesDark() {
		// initDebug loads the OpenCV native library, and the assertion makes a load failure show
		// up here.
		assertTrue(OpenCVLoader.initDebug());
		Bitmap photo = sketchPhoto();
		// The pixels are read back from photo itself, so processBitmap must change the bitmap in
		// place.
		PictureTools.processBitmap(photo);
		// The four corners cover the darkest and brightest paper; the other two points lie away
		// from both strokes.
		for (int[] p : new int[][] { { 5, 5 }, { 194, 5 }, { 5, 310 }, { 194, 310 }, { 50, 150 }, { 150, 200 } })
			assertTrue("paper " + p[0] + "," + p[1], white(photo.getPixel(p[0], p[1])));
		// These points lie just inside the ends of each stroke.
		for (int[] p : new int[][] { { 25, 40 }, { 175, 40 }, { 100, 65 }, { 100, 275 } })
			assertTrue("stroke " + p[0] + "," + p[1], dark(photo.getPixel(p[0], p[1])));
	}
}
