/*
 * Checks that PictureLoader.downloadPicture, asked twice for the same 12x8 PNG from a LocalServer,
 * reports it to each call's own listener, the second call starting after the first has finished.
 */
package tormevan.android.sketchlens.noticeAPI;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tormevan.android.sketchlens.LocalServer;

/** The notice pictures' downloads, from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PictureLoaderTest {

	/**
	 * Callbacks may arrive on threads other than the test's, so the list is thread-safe.
	 */
	final List<String> heard = new CopyOnWriteArrayList<String>();

	PictureLoader.DownloadPictureListener listener(final String name) {
		return new PictureLoader.DownloadPictureListener() {
			public void onDownloadComplete(Bitmap bitmap) {
				// Each entry joins the listener's name with the bitmap width, so the final list
				// shows both who was told and what it got.
				heard.add(name + " " + bitmap.getWidth());
			}

			public void onDownloadFailed(Bitmap bitmap) {
				heard.add(name + " failed");
			}
		};
	}

	@Test
	public void aSecondRequestForAKnownPictureTellsItsOwnListener() throws Exception {
		LocalServer server = new LocalServer();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.answer("GET /icon.png", 200, png.toByteArray());
		String url = server.url() + "/icon.png";
		PictureLoader.downloadPicture(url, listener("first"));
		// Waiting for the first result makes the second request start only after the first
		// download is done.
		LocalServer.waitFor("the first download", () -> heard.size() == 1);
		PictureLoader.downloadPicture(url, listener("second"));
		LocalServer.waitFor("the second download", () -> heard.size() == 2);
		assertEquals("[first 12, second 12]", heard.toString());
		server.stop();
	}
}
