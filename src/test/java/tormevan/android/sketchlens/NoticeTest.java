/*
 * Drives the app against a LocalServer acting as the notice server. Before start(), each test
 * points the notice.server and notice.paper_sets properties at it, and it restores them
 * afterwards. The tests check what the app requested, stored and showed. An ad notice must be
 * acknowledged and become a card that opens its destination, and a paper-set notice must download
 * a zip and add a fifth set. A failed answer, or a set id that leaves the papers folder, must
 * change nothing. The last test reads the app's analytics rows from its SQLite database.
 */
package tormevan.android.sketchlens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Notices (ads and paper sets) from the notice server, the notice card, and analytics. */
public class NoticeTest extends AppTestBase {

	/**
	 * This is a prefix, so it matches the GET for any user id appended to the path.
	 */
	static final String NOTICES = "GET /sync/v2/notices/";
	static final File PAPERS = new File(SDCARD_APP, ".papers");
	LocalServer server;
	/**
	 * Holds the previous values of the two properties, which restoreServer puts back.
	 */
	String[] saved;

	@Before
	public void pointAtServer() throws Exception {
		server = new LocalServer();
		saved = new String[] { System.getProperty("notice.server"), System.getProperty("notice.paper_sets") };
		System.setProperty("notice.server", server.url());
		System.setProperty("notice.paper_sets", server.url() + "/papers/");
	}

	@After
	public void restoreServer() {
		server.stop();
		System.setProperty("notice.server", saved[0]);
		System.setProperty("notice.paper_sets", saved[1]);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static byte[] png(int color, int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Restarts the app as a new launch does: statics reset, files (paper zips too) and prefs kept. */
	void restart() {
		// PAPERS lies inside SDCARD_APP, so it is moved beside it across cleanApp. mkdirs
		// recreates SDCARD_APP so the rename back has a parent folder.
		controller.pause().stop().destroy();
		File aside = new File(SDCARD_APP.getParentFile(), ".papers-kept");
		PAPERS.renameTo(aside);
		cleanApp();
		SDCARD_APP.mkdirs();
		aside.renameTo(PAPERS);
		start();
	}

	@Test
	public void advertisementNoticeBecomesANoticeCardThatOpensItsDestination() throws Exception {
		String destination = "http://shop.example/autumn-papers";
		server.answer(NOTICES, 200, "{\"type\":\"ad\",\"id\":\"ad7\",\"destination\":\"" + destination
				+ "\",\"destination_icon\":\"" + server.url() + "/icon.png\",\"content\":\"New papers\"}");
		server.answer("GET /icon.png", 200, png(0xFFCC3311, 240, 160));
		start();

		LocalServer.Request get = server.find(NOTICES);
		// The app's stored uuid is appended to the notices path. A fresh install has no sketches,
		// so the profile header counts 0.
		assertEquals("/sync/v2/notices/" + MainActivity.pref.getString("pref_uuid", "?"), get.path);
		assertEquals(0, new JSONObject(get.headers.getFirst("X-User-Profile")).getJSONObject("count").getInt("sketches"));
		// The acknowledgement is a POST to the same path, with a JSON body that names the notice
		// id under "seen".
		LocalServer.waitFor("the ack", () -> server.find("POST /sync/v2/notices/") != null);
		assertEquals("ad7", new JSONObject(server.find("POST /sync/v2/notices/").text()).getString("seen"));
		File dir = new File(Environment.getExternalStorageDirectory(), "SketchLens/.notifications");
		// The icon is fetched and saved as notif_*.png; its width of 240 shows the served picture
		// was kept at full size.
		File[] icons = dir.listFiles((d, name) -> name.startsWith("notif_") && name.endsWith(".png"));
		assertEquals(1, icons.length);
		assertEquals(240, BitmapFactory.decodeFile(icons[0].getPath()).getWidth());
		LocalServer.waitFor("notice_destination", () -> destination.equals(MainActivity.pref.getString("notice_destination", null)));
		File card = new File(dir, "notification.png");
		long[] size = { -1 };
		// This waits until the card decodes and its length is the same on two polls in a row.
		// size[0] == (size[0] = card.length()) compares the previous length with the new one
		// before storing it. The first poll compares against -1 and fails, and a file that is
		// still growing keeps failing.
		LocalServer.waitFor("notification.png", () -> BitmapFactory.decodeFile(card.getPath()) != null && size[0] == (size[0] = card.length()));

		// With the routes cleared, the notices GET on restart gets a 404, so the card must come
		// from what the first launch saved.
		server.routes.clear();
		prefs().edit().putBoolean("first_use", false).commit();
		restart();
		BrowseView browse = activity.browseManager.browse;
		// Swipes left across the browse view, from x 300 to x 30 at y 600, then runs 60 frames for
		// the move to finish.
		swipe(browse, 300, 600, 30, 600, 3);
		frames(60);
		assertTrue(browse.stack.child.currentCard.path.endsWith("SketchLens/notification.png"));
		View button = activity.findViewById(R.id.notifButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// Robolectric records started activities instead of launching them, so the click must have
		// queued an ACTION_VIEW on the destination.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse(destination), opened.getData());
	}

	@Test
	public void paperSetNoticeAddsTheSetWhosePapersReachTheEditCard() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] firstPaper = png(0xFF88AA44, 300, 420);
		// Builds the zip the set server serves: for each of five papers, a 60x84 thumbnail and a
		// 300x420 page under autumn/. The first page is kept to compare with the edit card later.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < 5; i++) {
				zip.putNextEntry(new ZipEntry("autumn/" + i + "_thumb.png"));
				zip.write(png(0xFF000000 | i * 0x101010, 60, 84));
				zip.putNextEntry(new ZipEntry("autumn/" + i + ".png"));
				zip.write(i == 0 ? firstPaper : png(0xFF000000 | i * 0x202020, 300, 420));
			}
		}
		server.answer(NOTICES, 200, "{\"type\":\"paper_set\",\"id\":\"n42\",\"set\":{\"id\":\"autumn\",\"label\":\"Autumn\",\"free\":3,\"tier\":2}}");
		server.answer("GET /papers/autumn.zip", 200, bytes.toByteArray());
		start();

		// pref_nb_sets is read with a default of 4, so the wait ends when the downloaded set makes
		// it 5.
		LocalServer.waitFor("the new set", () -> MainActivity.pref.getInt("pref_nb_sets", 4) == 5);
		// The zip must be stored byte for byte under PAPERS as <set id>.zip.
		assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(new File(PAPERS, "autumn.zip").toPath()));
		LocalServer.waitFor("the receipt", () -> server.find("POST /sync/v2/notices/") != null);
		assertEquals("n42", new JSONObject(server.find("POST /sync/v2/notices/").text()).getString("seen"));

		// Clearing the routes stops the relaunch from receiving the notice again, so the set must
		// come from the saved files.
		server.routes.clear();
		restart();
		List<SetBox> boxes = new ArrayList<SetBox>();
		for (int i = 0; i < activity.editManager.scrollLayout.getChildCount(); i++)
			if (activity.editManager.scrollLayout.getChildAt(i) instanceof SetBox)
				boxes.add((SetBox) activity.editManager.scrollLayout.getChildAt(i));
		assertEquals(5, boxes.size());
		// The new set is the last of the five SetBox children in the edit manager's scroll layout.
		SetBox autumn = boxes.get(4);
		assertEquals("Autumn", autumn.paper.name);
		assertEquals(5, autumn.papers.size());
		SetBox.selectedSet = autumn.paper;
		// Choosing the set's first paper must load the full page, not its thumbnail, into the edit
		// card.
		activity.editManager.changeCard(autumn.papers.firstElement().getTag());
		assertTrue(activity.editManager.card.bitmap.sameAs(BitmapFactory.decodeByteArray(firstPaper, 0, firstPaper.length)));
	}

	/** Lets a notice the app should refuse run its course. */
	void settle() throws InterruptedException {
		// Waits for the notices request, then idles the main looper three times. The sleep runs
		// after each idle, so the app gets about 1.5 s to act before the assertions.
		LocalServer.waitFor("the notice request", () -> server.find(NOTICES) != null);
		for (int i = 0; i < 3; i++, Thread.sleep(500))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void failedOrEscapingNoticesChangeNothing() throws Exception {
		// A 500 answer is not shown, even with a notice in its body.
		server.answer(NOTICES, 500, "{\"type\":\"ad\",\"id\":\"ad8\",\"destination\":\"http://x.example\",\"destination_icon\":\""
				+ server.url() + "/icon.png\",\"content\":\"c\"}");
		// This catch-all answers every other GET and is added after NOTICES so it can't hide it.
		// requests still records any icon fetch.
		server.answer("GET /", 200, png(0xFF336699, 40, 40));
		start();
		settle();
		// Only the notices GET was made: there was no icon download and no acknowledgement POST.
		assertEquals(1, server.requests.size());
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "SketchLens/.notifications").list().length);
		assertNull(MainActivity.pref.getString("notice_destination", null));

		// A paper set id that leaves the papers folder is not downloaded.
		server.requests.clear();
		server.routes.clear();
		server.answer(NOTICES, 200, "{\"type\":\"paper_set\",\"id\":\"n9\",\"set\":{\"id\":\"../x\",\"label\":\"X\",\"free\":1,\"tier\":1}}");
		server.answer("GET /", 200, png(0xFF336699, 40, 40));
		restart();
		settle();
		assertEquals(1, server.requests.size());
		assertFalse(new File(SDCARD_APP, "x.zip").exists());
		// pref_nb_sets stays unset, so no set was added.
		assertFalse(MainActivity.pref.contains("pref_nb_sets"));
	}

	/**
	 * Returns the first row of the given table whose data column contains the text, parsed as
	 * JSON. It returns null when the database file does not exist yet, when no row matches, or
	 * when the query or parse throws, so waitFor keeps polling.
	 */
	static JSONObject mixpanelRow(String table, String containing) {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
		if (!db.exists())
			return null;
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = d.rawQuery("SELECT data FROM " + table, null)) {
			while (c.moveToNext())
				if (c.getString(0).contains(containing))
					return new JSONObject(c.getString(0));
		} catch (Exception e) {
			return null;
		} finally {
			d.close();
		}
		return null;
	}

	@Test
	public void newSketchEventAndProfileCarryPaperSetCreationDateAndUserAge() throws Exception {
		// The time is 70 days and one hour ago. 70 days is exactly 10 weeks, the value asserted
		// below, and the extra hour puts the age just past that mark.
		long created = System.currentTimeMillis() - 70L * 24 * 3600 * 1000 - 3600 * 1000;
		prefs().edit().putLong("timestamp", created).commit();
		start();
		// Feeds a blank 300x400 bitmap as if it had been captured, then confirms the edit so that
		// a sketch is created.
		activity.receiveImage(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		frames(30);
		activity.findViewById(R.id.edit_done).performClick();

		String uuid = MainActivity.pref.getString("pref_uuid", "?");
		JSONObject[] rows = new JSONObject[2];
		// The assignments inside the condition keep the rows found, so both rows are at hand once
		// the wait returns.
		LocalServer.waitFor("mixpanel rows", () -> (rows[0] = mixpanelRow("events", "NEW SKETCH")) != null
				&& (rows[1] = mixpanelRow("people", "User Age")) != null);
		JSONObject properties = rows[0].getJSONObject("properties");
		assertEquals("Clean", properties.getString("PaperSet"));
		// The expected date uses the JVM's default locale for month names.
		assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date(created)), properties.getString("Date Created"));
		assertEquals(uuid, properties.getString("distinct_id"));
		JSONObject profile = rows[1].getJSONObject("$set");
		assertEquals(10, profile.getInt("User Age (weeks)"));
		assertEquals(2, profile.getInt("User Age (months)"));
		assertEquals(uuid, rows[1].getString("$distinct_id"));
	}
}
