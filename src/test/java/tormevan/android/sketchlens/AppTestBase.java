package tormevan.android.sketchlens;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the app does, at a phone's screen size, with the billing stand-in bound
 * as the Play Store binds it. The app keeps its state in statics, which live as long as the JVM:
 * each test starts from a clean app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

	protected static final File SDCARD_APP = new File("/sdcard/SketchLens");

	protected BillingStandIn billing = new BillingStandIn();
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	private Bitmap frame;

	@Before
	public void cleanApp() {
		CardAdapter.myCache.clear();
		CardAdapter.cardPaths = null;
		CardAdapter.zeroCard = null;
		CardAdapter.index = 0;
		CardAdapter.initMode = false;
		CardAdapter.avoidIntro = false;
		PaperStorage.paperList = null;
		PaperStorage.real_nb_sets = -1;
		SetBox.selectedSet = null;
		SetBox.selectedNumber = null;
		SetBox.selectedSetBox = null;
		SetBox.defaultSet = null;
		SetBox.pressedView = null;
		OverlayManager.overlay = null;
		OverlayManager.visible = false;
		CameraTransitionManager.visible = false;
		deleteAll(SDCARD_APP);

		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingStandIn.class.getName()), billing);
	}

	@After
	public void removeSdcardFiles() {
		deleteAll(SDCARD_APP);
	}

	/** Starts the app and lets it lay out and run its first animations. */
	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		frames(100);
		return activity;
	}

	/**
	 * The host draws no frames by itself: each draw here is one display frame of 16 ms, which runs
	 * the views' scrolls and animations (at the drawing time a real frame would set).
	 */
	protected void frames(int count) {
		View window = activity.getWindow().getDecorView();
		if (frame == null)
			frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < count; i++) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			window.draw(new Canvas(frame));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** A finger down, moved in steps, and up: a fling when fast, a tap when not moved. */
	protected void swipe(View view, float x0, float y0, float x1, float y1, int steps) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
	}

	protected static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		file.delete();
	}
}
