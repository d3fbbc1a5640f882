/*
 * Exercises the edit screen's paper chooser, paper counts, gift unlock and purchase flow under
 * Robolectric. Tests call start(), then openChooser, which scrolls to screen 2 and taps the paper
 * button, and then tap set boxes by fifths of their width while letting frames run. PaperStorage
 * state is static: tests set paperList to null and call init to reload it, which checks what was
 * persisted. The billing object built in the instance initializer records each SKU the app asks to
 * buy; tests call holdPurchase before the app checks for purchases.
 */
package tormevan.android.sketchlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class EditScreenTest extends AppTestBase {

	private final List<String> skusAsked = new ArrayList<String>();
	{
		// Set in an instance initializer, so it is in place at construction, before start() runs;
		// it records each SKU and then defers to the inherited getBuyIntent.
		billing = new BillingStandIn() {
			@Override
			public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
				skusAsked.add(sku);
				return super.getBuyIntent(api, pkg, sku, type, payload);
			}
		};
	}

	private EditManager edit;

	private void openChooser() {
		edit = activity.editManager;
		activity.dragableSpace.setToScreen(2);
		// Frames let the scroll to the edit screen settle; the later frames let the chooser slide
		// up.
		frames(10);
		edit.edit_paper.performClick();
		frames(20);
	}

	private SetBox box(int set) {
		// Boxes are found by a fixed base id plus the set index.
		return (SetBox) edit.scrollLayout.findViewById(785698 + set);
	}

	private void tap(SetBox box, int paper) {
		// A box holds five papers side by side; for a 500-wide box, paper 2 is tapped at x = 500 *
		// 2.5 / 5 = 250, halfway down.
		float x = box.getWidth() * (paper + .5f) / 5, y = box.getHeight() / 2f;
		// Start and end are the same point, so the swipe acts as a tap.
		swipe(box, x, y, x, y, 0);
		frames(15);
	}

	private boolean shows(Bitmap expected) {
		return edit.card.bitmap.sameAs(expected);
	}

	private Bitmap drawable(int id) {
		return BitmapFactory.decodeResource(activity.getResources(), id);
	}

	private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Waits in real time, up to 10 s, because the work runs off the main thread; each pass
		// drains the main looper and then sleeps 10 ms. On timeout it returns quietly and the
		// following assertions report the failure.
		for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void chooserSlidesUpTapSelectsPaperAndContentTapClosesIt() {
		start();
		openChooser();
		assertEquals(View.VISIBLE, edit.scrollZone.getVisibility());
		// With the chooser open, the vertical space is shifted up by 250.
		assertEquals(-250, edit.verticalSpace.getTop());
		assertEquals("Abstract", ((TextView) box(3).findViewById(R.id.label)).getText().toString());

		SetBox pascha = box(1);
		tap(pascha, 2);
		assertSame(PaperStorage.get(1), SetBox.selectedSet);
		assertTrue(pascha.papers.get(2).isSelected);
		// Paper index 2 shows paper_pascha3, because the drawable names count from 1.
		assertTrue(shows(drawable(R.drawable.paper_pascha3)));
		tap(pascha, 4);
		assertFalse(pascha.papers.get(2).isSelected);
		assertTrue(pascha.papers.get(4).isSelected);
		assertTrue(shows(drawable(R.drawable.paper_pascha5)));

		// Tapping the content closes the chooser and brings the vertical space back to a top of 0.
		edit.editContent.performClick();
		frames(20);
		assertEquals(View.INVISIBLE, edit.scrollZone.getVisibility());
		assertEquals(0, edit.verticalSpace.getTop());
		assertTrue(edit.edit_done.isEnabled());

		// A space made in code snaps as well.
		VerticalDragableSpace made = new VerticalDragableSpace(activity);
		// A single computeScroll after snapToScreen is enough to update mCurrentScreen.
		made.snapToScreen(1);
		made.computeScroll();
		assertEquals(1, made.mCurrentScreen);
	}

	@Test
	public void contentTapOnEmptyLimitedSetShowsStampAndKeepsChooserOpen() {
		start();
		// With set 2 emptied, the content tap shows the stamp animation instead of closing the
		// chooser.
		PaperStorage.get(2).nbLeft = 0;
		openChooser();
		tap(box(2), 0);
		assertEquals(1, edit.verticalSpace.mCurrentScreen);
		edit.editContent.performClick();
		frames(20);
		assertNotNull(edit.stampOverlay.getAnimation());
		assertEquals(View.VISIBLE, edit.scrollZone.getVisibility());
		assertEquals(-250, edit.verticalSpace.getTop());
	}

	@Test
	public void flingMovesOneSetAtATime() {
		start();
		openChooser();
		CustomScrollView zone = edit.scrollZone;
		// A 500-pixel swipe over 3 steps is a fling, and each fling moves exactly one set of 540
		// pixels.
		swipe(zone, 600, 100, 100, 100, 3);
		frames(30);
		assertEquals(1, zone.currentSelected);
		assertEquals(540, zone.getScrollX());
		swipe(zone, 600, 100, 100, 100, 3);
		frames(30);
		assertEquals(2, zone.currentSelected);
		assertEquals(1080, zone.getScrollX());
		swipe(zone, 100, 100, 600, 100, 3);
		frames(30);
		assertEquals(1, zone.currentSelected);
	}

	@Test
	public void doneUsesOnePaperOfLimitedSetAndFallsBackToCleanAtZero() {
		start();
		openChooser();
		SetBox abstractSet = box(3);
		tap(abstractSet, 0);
		edit.edit_done.performClick();
		frames(20);
		assertEquals(2, PaperStorage.get(3).nbLeft);
		assertEquals("2", abstractSet.numberView.getText().toString());

		// With one paper left, done brings the set to 0 and the selection falls back to set 0,
		// Clean.
		PaperStorage.get(3).nbLeft = 1;
		edit.edit_done.performClick();
		frames(20);
		assertEquals("0", abstractSet.numberView.getText().toString());
		assertSame(PaperStorage.get(0), SetBox.selectedSet);
		assertSame(box(0).numberView, SetBox.selectedNumber);
		assertTrue(box(0).papers.get(0).isSelected);
		assertFalse(abstractSet.papers.get(0).isSelected);

		edit.edit_done.performClick();
		frames(20);
		// Clean keeps nbLeft at -1 however many times it is used.
		assertEquals(-1, PaperStorage.get(0).nbLeft);
		assertSame(PaperStorage.get(0), SetBox.selectedSet);
	}

	private void writeZip(String id) throws Exception {
		// Each zip holds id/i_thumb.png and id/i.png for i from 0 to 4, both written from the same
		// image.
		File zip = new File(SDCARD_APP, ".papers/" + id + ".zip");
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < 5; i++)
			for (String name : new String[] { i + "_thumb.png", i + ".png" }) {
				out.putNextEntry(new ZipEntry(id + "/" + name));
				paperImage(i).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		out.close();
	}

	private static Bitmap paperImage(int i) {
		Bitmap b = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
		// Red grows by 40 per index, so each paper image is distinct and shows(paperImage(3))
		// identifies slot 3.
		b.eraseColor(Color.rgb(40 * i, 200, 10));
		return b;
	}

	@Test
	public void giftBurstUnlocksDownloadedSetAndItsPapersComeFromTheZip() throws Exception {
		start();
		PaperStorage.addSet(activity, "gift1", "Gift", 2, 1);
		// The activity is destroyed and the app cleaned between runs, so the next start reads
		// storage afresh.
		controller.pause().stop().destroy();
		cleanApp();
		// Before its zip is there, the set's box shows no papers.
		start();
		openChooser();
		assertNull(box(4).papers.get(0).getDrawable());
		controller.pause().stop().destroy();
		cleanApp();
		writeZip("gift1");
		start();
		openChooser();

		SetBox gift = box(4);
		assertEquals(View.INVISIBLE, gift.getVisibility());
		assertEquals(View.VISIBLE, gift.giftLayout.getVisibility());
		gift.giftLayout.findViewById(R.id.gift_anim).performClick();
		frames(5);
		// After 5 frames the gift animation is still running and the set is not yet unlocked;
		// after 40 more frames the box is visible.
		assertFalse(PaperStorage.get(4).unlocked);
		frames(40);
		assertEquals(View.VISIBLE, gift.getVisibility());
		// Reloading from storage shows that the unlock was saved.
		PaperStorage.paperList = null;
		PaperStorage.init(activity);
		assertTrue(PaperStorage.get(4).unlocked);

		tap(gift, 3);
		assertEquals("gift1", SetBox.selectedSet.id);
		assertTrue(shows(paperImage(3)));
	}

	@Test
	public void buyShowsStoredPricesAndCancelClosesIt() {
		start();
		// Prices stored under paperstore.priceN appear in the buy overlay exactly as stored.
		MainActivity.editor.putString("paperstore.price1", "1,09 €").putString("paperstore.price2", "2,29 €")
				.putString("paperstore.price3", "10,99 €").commit();
		openChooser();
		activity.findViewById(R.id.buy).performClick();
		frames(2);
		assertTrue(OverlayManager.overlay.isAttachedToWindow());
		assertEquals("1,09 €", ((TextView) OverlayManager.overlay.findViewById(R.id.price_1)).getText().toString());
		assertEquals("10,99 €", ((TextView) OverlayManager.overlay.findViewById(R.id.price_3)).getText().toString());

		OverlayManager.overlay.findViewById(R.id.button_cancel).performClick();
		frames(2);
		assertFalse(OverlayManager.overlay.isAttachedToWindow());
		assertEquals(1, edit.verticalSpace.mCurrentScreen);

		// A recreated activity shows its own overlay.
		activity = controller.recreate().get();
		frames(10);
		openChooser();
		activity.findViewById(R.id.buy).performClick();
		frames(2);
		assertSame(activity, OverlayManager.overlay.getContext());
		assertTrue(OverlayManager.overlay.isAttachedToWindow());
	}

	@Test
	public void buyThroughUnpaidStandInAddsNoPaper() {
		start();
		// With set 1 empty, buy2 asks for pascha.31, but the count stays at 0 and no intent or
		// intent sender is started.
		PaperStorage.get(1).nbLeft = 0;
		openChooser();
		tap(box(1), 1);
		activity.findViewById(R.id.buy).performClick();
		OverlayManager.overlay.findViewById(R.id.buy2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[pascha.31]", skusAsked.toString());
		assertEquals(0, PaperStorage.get(1).nbLeft);
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void purchaseReturnedByStoreIsConsumedIntoSelectedSetWithBadge() throws Exception {
		start();
		openChooser();
		SetBox pascha = box(1);
		tap(pascha, 0);
		final List<View> added = new ArrayList<View>();
		// Records the badge view that the purchase adds to scrollLayout; waitFor polls until it
		// appears.
		edit.scrollLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				added.add(child);
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		billing.holdPurchase("pascha.31", "token1", 31);
		JSONObject data = new JSONObject().put("productId", "pascha.31").put("purchaseToken", "token1")
				.put("developerPayload", "31");
		activity.onActivityResult(PaperStore.PURCHASE, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", data.toString()));
		waitFor(() -> !added.isEmpty());
		// Set 1 starts at 4, as the first-run test shows, so adding the 31 bought papers gives 35.
		assertEquals(35, PaperStorage.get(1).nbLeft);
		assertEquals("35", pascha.numberView.getText().toString());
		Bitmap number31 = ((BitmapDrawable) activity.getDrawable(R.drawable.number31)).getBitmap();
		assertTrue(((BitmapDrawable) added.get(0).getBackground()).getBitmap().sameAs(number31));
		// Reloading from storage shows the new count was saved.
		PaperStorage.paperList = null;
		PaperStorage.init(activity);
		assertEquals(35, PaperStorage.get(1).nbLeft);
	}

	@Test
	public void heldPurchaseIsConsumedOnlyOnce() throws Exception {
		start();
		openChooser();
		tap(box(2), 0);
		billing.holdPurchase("reclaimed.7", "token2", 7);
		PaperStore.checkPurchaseAvailable(activity, activity.mService);
		// The held purchase of 7 is added once, bringing set 2 to 11; the second check then waits
		// 200 ms and must add nothing more.
		waitFor(() -> PaperStorage.get(2).nbLeft == 11);
		PaperStore.checkPurchaseAvailable(activity, activity.mService);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11, PaperStorage.get(2).nbLeft);
	}

	@Test
	public void firstRunSavesBuiltInSetsAndEachNewSetIsCountedOnce() {
		start();
		// Clearing paperList forces init to rebuild the list from storage: 4 built-in sets, with
		// Clean unlimited.
		PaperStorage.paperList = null;
		PaperStorage.init(activity);
		assertEquals(4, PaperStorage.paperList.size());
		assertEquals("Clean", PaperStorage.get(0).name);
		assertTrue(PaperStorage.get(0).unlimited);
		assertEquals(4, PaperStorage.get(1).nbLeft);

		PaperStorage.addSet(activity, "first", "First", 5, 1);
		PaperStorage.addSet(activity, "second", "Second", 5, 1);
		// Adding the existing id pascha again changes nothing, so 4 + 2 = 6 sets, also stored
		// under pref_nb_sets.
		PaperStorage.addSet(activity, "pascha", "Again", 5, 1);
		assertEquals(6, PaperStorage.paperList.size());
		assertEquals(6, MainActivity.pref.getInt("pref_nb_sets", 4));
	}

	@Test
	public void useReportsWhetherPapersRemain() {
		start();
		Paper set = PaperStorage.get(3);
		set.nbLeft = 2;
		// use returns whether papers remain after taking one: 2 becomes 1 and returns true, 1
		// becomes 0 and returns false; Clean returns true and stays at -1.
		assertTrue(PaperStorage.use(activity, set));
		assertFalse(PaperStorage.use(activity, set));
		assertEquals(0, set.nbLeft);
		assertTrue(PaperStorage.use(activity, PaperStorage.get(0)));
		assertEquals(-1, PaperStorage.get(0).nbLeft);
	}
}
