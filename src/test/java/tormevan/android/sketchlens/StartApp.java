package tormevan.android.sketchlens;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The app's start on its host: runs MainActivity at a phone's screen size with the billing
 * stand-in bound as the Play Store binds it, and writes a screenshot to target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		start();
		frames(200);

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
