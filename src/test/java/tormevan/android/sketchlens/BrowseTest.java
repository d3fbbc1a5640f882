/*
 * Drives the browse screen through touch events and drawn frames. Flings move to the next card, a
 * tap shows the overlay with the share buttons, a double tap returns to the cover, and the menu
 * button slides to the menu screen. Card files are written to SketchLens/ before start, so the app
 * finds them as earlier cards; new sketches go through the camera button and receiveImage. Results
 * are read from the card stack, the DragableSpace scroll, started intents and files on disk.
 */
package tormevan.android.sketchlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BrowseTest extends AppTestBase {

	/**
	 * The folder where transitionToBrowsing saves cards.
	 */
	private final File dir = new File(Environment.getExternalStorageDirectory(), "SketchLens");

	/** Card files already in SketchLens/ from earlier use, first_use over. */
	private Set<String> cardFiles(int count) throws Exception {
		dir.mkdirs();
		Set<String> paths = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			Bitmap card = Bitmap.createBitmap(120, 180, Bitmap.Config.ARGB_8888);
			// Each card gets its own red level (0, 40, 80 and so on), so their PNGs differ.
			card.eraseColor(Color.rgb(40 * i, 120, 200));
			File file = new File(dir, "card" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				card.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			paths.add(file.getAbsolutePath());
		}
		// Setting first_use to false skips the intro cards, so the stack shows the cover and these
		// files.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_use", false).commit();
		return paths;
	}

	private BrowseView browse() {
		return activity.browseManager.browse;
	}

	private String top() {
		// null once no card is left on top; the cover card's path is "***", as the tests below
		// check.
		return browse().stack.child == null ? null : browse().stack.child.currentCard.path;
	}

	private void fling() {
		// Three 10 ms steps over 270 px make a fast leftward swipe, which is read as a fling; the
		// 60 frames let the card fly off.
		swipe(browse(), 300, 600, 30, 600, 3);
		frames(60);
	}

	private void tap() {
		// With zero steps, down and up happen at one point, which is a tap.
		swipe(browse(), 300, 600, 300, 600, 0);
	}

	/** Two taps 100 ms apart, stamped so that no clock step between them can break the pair. */
	private void doubleTap() {
		long t = SystemClock.uptimeMillis();
		for (long down : new long[] { t, t + 100 }) {
			// Each up comes 20 ms after its down, so the second down follows the first up by 80
			// ms.
			browse().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 600, 0));
			browse().dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 300, 600, 0));
		}
	}

	/** Runs frames until the view has the visibility, for at most 6 s; returns the time it had it. */
	private long until(View view, int visibility) {
		long end = SystemClock.uptimeMillis() + 6000;
		// Each frame moves the clock by 16 ms, so the 6 s limit is about 375 frames.
		while (view.getVisibility() != visibility && SystemClock.uptimeMillis() < end)
			frames(1);
		assertEquals(visibility, view.getVisibility());
		return SystemClock.uptimeMillis();
	}

	/** The camera was started; its screen, once shown, takes the transition overlay down. */
	private void assertCameraOpened() {
		assertEquals(CameraPreview.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// In the app the camera screen hides the transition overlay; no camera runs here, so the
		// test hides it.
		CameraTransitionManager.hide();
	}

	private void assertSharesFile(String path) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent, whose stream must be the card file.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private void dropMenuRow(int pos) {
		browse().stack.menu.findViewById(R.id.dropMenu).performClick();
		// The drop menu opens as a popup, and its rows are the children of the popup's content
		// layout.
		LinearLayout rows = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		rows.getChildAt(pos).performClick();
		frames(10);
	}

	private String shareTitle() {
		return ((TextView) activity.findViewById(R.id.share_title)).getText().toString();
	}

	private void sketch() {
		activity.findViewById(R.id.cameraButton).performClick();
		assertCameraOpened();
		activity.receiveImage(PictureToolsTest.sketchPhoto());
		frames(40);
	}

	private boolean sameImage(Bitmap shown, int drawable) {
		// sameAs compares size, config and every pixel with the decoded resource.
		return shown != null && shown.sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
	}

	@Test
	public void firstStartDealsTheIntroCardsAndEndsFirstUse() {
		start();
		BrowseView browse = activity.browseManager.browse;
		List<Integer> intro = new ArrayList<Integer>();
		// The four intro images are looked for anywhere in the stack, and fue1 must be the one on
		// top.
		for (BrowseItem item : browse.stack.children)
			for (int fue : new int[] { R.drawable.fue1, R.drawable.fue2, R.drawable.fue3, R.drawable.fue4 })
				if (item.currentCard != null && sameImage(item.currentCard.bitmap, fue))
					intro.add(fue);
		assertEquals(4, intro.size());
		assertTrue(sameImage(browse.stack.child.currentCard.bitmap, R.drawable.fue1));

		// Four flings pass the four intro cards; passing the last one ends first_use.
		for (int card = 0; card < 4; card++) {
			swipe(browse, 300, 600, 30, 600, 3);
			frames(60);
		}
		assertFalse(MainActivity.pref.getBoolean("first_use", true));
	}

	@Test
	public void storageThatCannotBeListedLeavesTheCoverAlone() throws Exception {
		cardFiles(0);
		// A plain file takes the folder's place, so listing SketchLens/ finds no cards and only
		// the cover is stacked.
		dir.delete();
		new FileOutputStream(dir).close();
		start();
		assertEquals("***", top());
	}

	@Test
	public void laterStartStacksTheCardFilesBehindTheCover() throws Exception {
		Set<String> cards = cardFiles(3);
		start();
		assertEquals("***", top());
		Set<String> behind = new HashSet<String>();
		// Every child other than the top one must be one of the card files, and all three must be
		// present.
		for (BrowseItem item : browse().stack.children)
			if (item != browse().stack.child)
				behind.add(item.currentCard.path);
		assertEquals(cards, behind);
	}

	@Test
	public void browsingFlingsTapsDoubleTapsAndOpensTheMenu() throws Exception {
		cardFiles(3);
		start();
		// nextChild is the card below the cover, which the fling must bring to the top.
		String next = browse().stack.nextChild.currentCard.path;
		fling();
		assertEquals(next, top());

		View overlay = activity.findViewById(R.id.overlay);
		tap();
		long shown = until(overlay, View.VISIBLE);
		long closed = until(overlay, View.INVISIBLE);
		// The overlay opened by the tap closes on its own after 2.5 to 4 s.
		assertTrue(closed - shown >= 2500 && closed - shown < 4000);

		doubleTap();
		frames(100);
		assertEquals("***", top());

		// The browse screen's scroll, which must come back after a tap on the menu screen.
		int browseScreen = activity.dragableSpace.getScrollX();
		browse().stack.menu.findViewById(R.id.menuButton).performClick();
		frames(40);
		assertEquals(0, activity.dragableSpace.getScrollX());
		tap();
		frames(40);
		assertEquals(browseScreen, activity.dragableSpace.getScrollX());
	}

	@Test
	public void newSketchIsCleanedSavedAndPutOnTop() throws Exception {
		cardFiles(3);
		start();
		sketch();
		DragableSpace space = activity.dragableSpace;
		// The edit screen's scroll position is 2 * width - MARGIN_EDGE.
		assertEquals(2 * space.getWidth() - space.MARGIN_EDGE, space.getScrollX());
		Bitmap drawing = activity.editManager.card.drawing;
		// The cleaned drawing is white at (5, 5) and dark at (100, 200).
		assertTrue(PictureToolsTest.white(drawing.getPixel(5, 5)));
		assertTrue(PictureToolsTest.dark(drawing.getPixel(100, 200)));

		// edit_back returns to the camera, not to the browse screen.
		activity.findViewById(R.id.edit_back).performClick();
		assertCameraOpened();

		activity.findViewById(R.id.edit_done).performClick();
		frames(60);
		// Exactly one sketch_ file was saved; it must decode, be counted in nb_pictures and be the
		// top card.
		File[] saved = dir.listFiles((d, name) -> name.startsWith("sketch_") && name.endsWith(".png"));
		assertEquals(1, saved.length);
		assertTrue(BitmapFactory.decodeFile(saved[0].getPath()) != null);
		assertEquals(1, MainActivity.pref.getInt("nb_pictures", 0));
		assertEquals(saved[0].getAbsolutePath(), top());
	}

	@Test
	public void newSketchOnAFullStackKeepsEveryCardInTheBrowseOrder() throws Exception {
		Set<String> cards = cardFiles(5);
		start();
		sketch();
		activity.findViewById(R.id.edit_done).performClick();
		frames(60);
		List<String> seen = new ArrayList<String>();
		// Flings until the stack runs out, stopping at 10 in case it loops.
		while (top() != null && seen.size() < 10) {
			seen.add(top());
			fling();
		}
		// Five files, the cover and the new sketch make 7 distinct cards, so none is lost when the
		// sketch joins the stack.
		assertEquals(7, seen.size());
		assertEquals(7, new HashSet<String>(seen).size());
		assertTrue(seen.containsAll(cards));
	}

	@Test
	public void shareButtonsSendASquareOfAWideCardAndNothingPastTheLastCard() throws Exception {
		cardFiles(1);
		// card0.png is overwritten by a 300x120 card; the miniature checked below is a 120x120
		// square, the card's height.
		Bitmap wide = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "card0.png"))) {
			wide.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		start();
		// The fling passes the cover to card0, the tap shows the overlay, and the frames let it
		// open.
		fling();
		tap();
		frames(25);
		activity.findViewById(R.id.button_twitter).performClick();
		assertEquals("Twitter", shareTitle());
		Bitmap miniature = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.share_photo)).getDrawable()).getBitmap();
		assertEquals(120, miniature.getWidth());
		assertEquals(120, miniature.getHeight());

		activity.findViewById(R.id.share_cancel).performClick();
		// A fling past the only card leaves no top card, so the Facebook button then opens no
		// card.
		fling();
		assertEquals(null, top());
		activity.findViewById(R.id.button_facebook).performClick();
		assertEquals(null, activity.findViewById(R.id.share_title));
	}

	@Test
	public void dropMenuAndMailShareOrDeleteTheShownCard() throws Exception {
		cardFiles(3);
		start();
		fling();
		tap();
		frames(25);
		String card = top();

		// Rows 0 to 4 open the camera, the Facebook card, the Twitter card, the mail share and
		// delete, in that order.
		dropMenuRow(0);
		assertCameraOpened();
		dropMenuRow(1);
		assertEquals("Facebook", shareTitle());
		dropMenuRow(2);
		assertEquals("Twitter", shareTitle());
		dropMenuRow(3);
		assertSharesFile(card);
		activity.findViewById(R.id.button_mail).performClick();
		assertSharesFile(card);

		dropMenuRow(4);
		// Deleting removes the file and its path from CardAdapter.cardPaths, and another card
		// takes the top.
		assertFalse(new File(card).exists());
		assertFalse(CardAdapter.cardPaths.contains(card));
		assertTrue(top() != null && !top().equals(card));
	}
}
