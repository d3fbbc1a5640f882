/*
 * Drives the app's two camera screens, CameraPreview and AndroidCamera, on Robolectric's shadow
 * camera and checks their stored settings, layout, overlay frame and picture cropping. Before each
 * test, camera() opens the camera once to capture its Parameters, so later assertions can read the
 * focus and flash modes the screens wrote. Each test calls start() first and then opens a screen
 * through openPreview or openAndroidCamera. Those two methods fake a surface and draw a few
 * frames, so the layout and the overlay exist before any assertion. The picture tests feed a
 * made-up JPEG to the screen's callback and inspect the cropped drawing that the edit screen
 * receives.
 */
package tormevan.android.sketchlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The camera screens on the shadow camera, whose every open shares one Parameters object. The
 * screen is 720x1280; the camera previews 640x480 and takes 1600x1200 pictures.
 */
public class CameraTest extends AppTestBase {

	/**
	 * Captured in camera(); assertSettings reads focus and flash modes from it, which is how the
	 * tests see what the screens set without reaching into their camera.
	 */
	private Camera.Parameters params;
	/**
	 * Kept by openPreview so a test can pause and resume the preview screen, for example to reopen
	 * the camera with new settings or to check that it was released.
	 */
	private ActivityController<CameraPreview> previewController;

	@Before
	public void camera() {
		// Static flags outlive a single test in the same JVM, so they are reset before every test.
		CameraPreview.supportFocusAuto = CameraPreview.supportFocusRealTime = false;
		Camera c = Camera.open();
		params = c.getParameters();
		// The screens are expected to choose 1600x1200 from this list as the picture size, as the
		// open tests assert.
		params.set("picture-size-values", "640x480,1600x1200");
		// Frees this handle before any screen under test opens the camera itself.
		c.release();
	}

	private void flash(boolean has) {
		// assertToggles flips this mid-test to show that the flash button does nothing until the
		// device reports a flash.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, has);
	}

	private void store(int focus, int flash) {
		// Focus code 1 pairs with continuous-picture and 2 with auto; flash code 1 pairs with
		// torch and 2 with off, as assertToggles traces.
		MainActivity.editor.putInt("camera_focus", focus).putInt("camera_flashmode", flash).commit();
	}

	/** Opens the camera screen as the app does, through MainActivity.startCamera. */
	private CameraPreview openPreview() {
		// startCamera shows the transition and records an intent; Robolectric does not launch it,
		// so the test builds CameraPreview from that same intent.
		activity.startCamera();
		assertTrue(CameraTransitionManager.visible);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraPreview.class.getName(), next.getComponent().getClassName());
		previewController = Robolectric.buildActivity(CameraPreview.class, next).setup();
		CameraPreview cam = previewController.get();
		surface(((Preview) cam.findViewById(R.id.camerapreview)).mSurfaceView);
		draw(cam);
		return cam;
	}

	private AndroidCamera openAndroidCamera() {
		CameraTransitionManager.show(activity);
		AndroidCamera cam = Robolectric.buildActivity(AndroidCamera.class).setup().get();
		surface(cam.surfaceView);
		draw(cam);
		return cam;
	}

	/** The host makes no surfaces: this creates and sizes one as a device does. */
	private void surface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// surfaceCreated goes to every callback before surfaceChanged, in the order a device uses;
		// 720x1280 is the screen size the layout assertions rely on.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 720, 1280);
	}

	/** Draws the camera screen's frames, which lays it out and lets the overlay find its frame. */
	private void draw(Activity cam) {
		View window = cam.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Three draws, with 16 ms of main-looper time after each, let posted layout and overlay
		// work run between frames.
		for (int i = 0; i < 3; i++) {
			window.draw(new Canvas(frame));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private static int background(View view) {
		// The resource id of the background distinguishes the selector a button switched to.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private void assertScreen(int screen) {
		frames(5);
		DragableSpace space = activity.dragableSpace;
		// Screen n sits at n page widths minus the edge margin; screen 2, for example, is at 2 *
		// width - MARGIN_EDGE.
		assertEquals(screen * space.getWidth() - space.MARGIN_EDGE, space.getScrollX());
	}

	private void assertSettings(int focus, int flash, String focusMode, String flashMode) {
		assertEquals(focus, MainActivity.pref.getInt("camera_focus", -1));
		assertEquals(flash, MainActivity.pref.getInt("camera_flashmode", -1));
		assertEquals(focusMode, params.getFocusMode());
		assertEquals(flashMode, params.getFlashMode());
	}

	/** On a camera with both focus modes, from auto: focus flips real-time/auto, flash needs hardware. */
	private void assertToggles(View focus, View flash) {
		assertSettings(2, 2, "auto", "off");
		focus.performClick();
		assertSettings(1, 2, "continuous-picture", "off");
		assertEquals(R.drawable.camera_focus_circle_selector, background(focus));
		focus.performClick();
		assertSettings(2, 2, "auto", "off");
		assertEquals(R.drawable.camera_focus_selector, background(focus));
		// Without the flash feature the click changes nothing; after flash(true) the next click
		// gives torch, and the one after returns to off with the disabled background.
		flash.performClick();
		assertSettings(2, 2, "auto", "off");
		flash(true);
		flash.performClick();
		assertSettings(2, 1, "auto", "torch");
		assertEquals(R.drawable.camera_flash_selector, background(flash));
		flash.performClick();
		assertSettings(2, 2, "auto", "off");
		assertEquals(R.drawable.camera_flash_disabled_selector, background(flash));
	}

	private void assertStoredSettingsShown(View focus, View flash) {
		assertFalse(CameraTransitionManager.visible);
		assertSettings(1, 1, "continuous-picture", "torch");
		assertEquals(R.drawable.camera_focus_circle_selector, background(focus));
		assertEquals(R.drawable.camera_flash_selector, background(flash));
	}

	/** A 1600x1200 photo, white where the upright rectangle is and black around it. */
	private static Bitmap photo(int x, int y, int width, int height) {
		// Matches the 1600x1200 picture size that camera() lists and the screens choose.
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLACK);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		// The camera's picture lies on its side: upright (x, y) is at (y, x).
		new Canvas(photo).drawRect(y, x, y + height, x + width, white);
		return photo;
	}

	/** The photo as a JPEG through the camera's picture callback, to the edit screen. */
	private Bitmap takePicture(Activity cam, View shutter, Camera camera, Camera.PictureCallback callback, Bitmap photo) {
		// The shutter must request autofocus first; the test then acts as the camera and calls the
		// picture callback directly with JPEG bytes.
		shutter.performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		callback.onPictureTaken(jpeg.toByteArray(), camera);
		// Runs up to 1000 steps of 10 ms of looper time, 10 s in all, so decoding and cropping can
		// finish; the loop stops once the screen starts finishing.
		for (int i = 0; i < 1000 && !cam.isFinishing(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(cam.isFinishing());
		// The cropped picture goes to screen 2, the edit screen, and its card drawing is returned
		// for size and pixel checks.
		assertScreen(2);
		return activity.editManager.card.drawing;
	}

	@Test
	public void previewOpensWithTheStoredSettingsAndStartsThePreview() {
		start();
		flash(true);
		store(1, 1);
		CameraPreview cam = openPreview();
		assertStoredSettingsShown(cam.focusButton, cam.flashButton);
		Preview preview = (Preview) cam.findViewById(R.id.camerapreview);
		assertEquals(720, preview.getWidth());
		assertEquals(1280, preview.getHeight());
		// 640x480 turned upright fills the screen's height and overflows its width evenly.
		assertEquals(-120, preview.mSurfaceView.getLeft());
		// Upright, the preview is 480x640; scaled by 2 to the 1280 height it is 960 wide, 240 more
		// than the screen, so it spans -120 to 840.
		assertEquals(840, preview.mSurfaceView.getRight());
		assertTrue(shadowOf(cam.mCamera).isPreviewing());
		// A 90-degree turn shows the landscape sensor upright on the portrait screen.
		assertEquals(90, shadowOf(cam.mCamera).getDisplayOrientation());
		assertEquals("640x480", params.get("preview-size"));
		assertEquals("1600x1200", params.get("picture-size"));
	}

	@Test
	public void previewFocusAndFlashButtonsToggleAndStore() {
		start();
		shadowOf(params).setSupportedFocusModes("auto", "continuous-picture");
		store(2, 2);
		CameraPreview cam = openPreview();
		assertToggles(cam.focusButton, cam.flashButton);
	}

	@Test
	public void previewFocusUnsetPrefersRealTimeAndWithoutModesDoesNotToggle() {
		start();
		shadowOf(params).setSupportedFocusModes("fixed");
		CameraPreview cam = openPreview();
		// With only "fixed" available, the focus code is stored as 0 and a click leaves it at 0.
		assertEquals(0, MainActivity.pref.getInt("camera_focus", -1));
		cam.focusButton.performClick();
		assertEquals(0, MainActivity.pref.getInt("camera_focus", -1));

		// Pausing and resuming reopens the camera, so removing the stored focus and adding both
		// modes shows that an unset focus now defaults to real-time, code 1.
		previewController.pause();
		MainActivity.editor.remove("camera_focus").commit();
		shadowOf(params).setSupportedFocusModes("auto", "continuous-picture");
		previewController.resume();
		assertSettings(1, 2, "continuous-picture", "off");
	}

	@Test
	public void previewHelpSheetOpensAndATapClosesIt() {
		start();
		CameraPreview cam = openPreview();
		// The help sheet is appended as the last child of the frame layout, and a tap on the sheet
		// removes it again.
		int children = cam.cameraFrameLayout.getChildCount();
		cam.findViewById(R.id.helpButton).performClick();
		assertEquals(children + 1, cam.cameraFrameLayout.getChildCount());
		View sheet = cam.cameraFrameLayout.getChildAt(children);
		assertSame(MainActivity.bandaRegular, ((TextView) sheet.findViewById(R.id.help9)).getTypeface());
		sheet.performClick();
		assertEquals(children, cam.cameraFrameLayout.getChildCount());
	}

	@Test
	public void previewFrameIsCentredAndDrawnAtItsSelection() {
		start();
		openPreview();
		CameraOverlayView frame = CameraPreview.overlayView;
		// Equal side margins; a third of the height's margin above.
		assertEquals(frame.getWidth() - frame.selectionWidth, 2 * frame.selectionPosX, 2);
		assertEquals(frame.getHeight() - frame.selectionHeight, 3 * frame.selectionPosY, 3);
		int[] across = border(frame, true), down = border(frame, false);
		assertEquals(frame.selectionPosX, across[0], 2);
		assertEquals(frame.selectionPosX + frame.selectionWidth, across[1], 2);
		assertEquals(frame.selectionPosY, down[0], 2);
		assertEquals(frame.selectionPosY + frame.selectionHeight, down[1], 2);
	}

	/** Where the yellow border starts and ends through the middle of the view. */
	private static int[] border(CameraOverlayView frame, boolean across) {
		// Both ends stay -1 if no border pixel is found on the scanned line.
		int[] ends = { -1, -1 };
		for (int i = 0; i < (across ? frame.getWidth() : frame.getHeight()); i++) {
			int pixel = across ? frame.bitmap.getPixel(i, frame.getHeight() / 2) : frame.bitmap.getPixel(frame.getWidth() / 2, i);
			// A pixel counts as border when it is strongly red with little blue; green is not
			// tested.
			if (Color.red(pixel) > 200 && Color.blue(pixel) < 100) {
				if (ends[0] < 0)
					ends[0] = i;
				// The end index is exclusive, one past the last match, so it compares directly
				// with position plus size.
				ends[1] = i + 1;
			}
		}
		return ends;
	}

	@Test
	public void previewCloseGoesBackToBrowse() {
		start();
		// The test starts on screen 2 to show that closing returns to screen 1, not to the screen
		// it came from.
		activity.dragableSpace.setToScreen(2);
		CameraPreview cam = openPreview();
		Camera camera = cam.mCamera;
		cam.findViewById(R.id.closeButton).performClick();
		assertTrue(cam.isFinishing());
		assertScreen(1);
		// The camera is released on pause, not by the click itself.
		previewController.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void previewPictureIsCroppedToTheFrameAndEdited() {
		start();
		CameraPreview cam = openPreview();
		Preview preview = (Preview) cam.findViewById(R.id.camerapreview);
		// The white rectangle covers the whole 1200x1600 upright photo, so only the crop size is
		// checked here.
		Bitmap drawing = takePicture(cam, cam.mButton, cam.mCamera, preview.photoCallback, photo(0, 0, 1200, 1600));
		// The picture's 1600 side spans the screen's 1280.
		CameraOverlayView frame = CameraPreview.overlayView;
		assertTrue(frame.selectionWidth > 0);
		// 1600 / 1280 = 1.25, so the crop is the on-screen frame scaled by 1.25 in each direction.
		assertEquals((int) (frame.selectionWidth * 1.25), drawing.getWidth());
		assertEquals((int) (frame.selectionHeight * 1.25), drawing.getHeight());
	}

	@Test
	public void androidCameraOpensWithTheStoredSettingsAndStartsThePreview() {
		start();
		flash(true);
		store(1, 1);
		AndroidCamera cam = openAndroidCamera();
		assertStoredSettingsShown(cam.focusButton, cam.flashButton);
		// 960x720 turned upright and scaled to cover the 720x1280 space.
		assertEquals(960, cam.surfaceView.getWidth());
		// Upright, the preview is 720x960; scaled by 4/3 to the 1280 height it is 960 wide.
		assertEquals(1280, cam.surfaceView.getHeight());
		assertTrue(shadowOf(cam.camera).isPreviewing());
		assertEquals(90, shadowOf(cam.camera).getDisplayOrientation());
		assertEquals("1600x1200", params.get("picture-size"));
		// The camera lists no 960x720, so its own preview size stays.
		assertEquals("640x480", params.get("preview-size"));
	}

	@Test
	public void androidCameraFocusAndFlashButtonsToggleAndStore() {
		start();
		shadowOf(params).setSupportedFocusModes("auto", "continuous-picture");
		store(2, 2);
		AndroidCamera cam = openAndroidCamera();
		assertToggles(cam.focusButton, cam.flashButton);
	}

	@Test
	public void focusButtonsOfACameraWithOnlyAutoFocusKeepAuto() {
		start();
		shadowOf(params).setSupportedFocusModes("auto");
		// The two screens are opened one after the other in the same test; with only auto
		// available, a click keeps code 2 and auto on each.
		for (View focus : new View[] { openPreview().focusButton, openAndroidCamera().focusButton }) {
			focus.performClick();
			assertSettings(2, 2, "auto", "off");
		}
	}

	@Test
	public void androidCameraCloseGoesBackToBrowse() {
		start();
		activity.dragableSpace.setToScreen(2);
		AndroidCamera cam = openAndroidCamera();
		cam.findViewById(R.id.closeButton).performClick();
		assertTrue(cam.isFinishing());
		assertScreen(1);
	}

	@Test
	public void androidCameraPictureIsCroppedToTheFrameAndEdited() {
		start();
		AndroidCamera cam = openAndroidCamera();
		// The picture's 1200 side spans the preview's 960, which overflows the 720 screen by 120 a
		// side: the frame lands at 150 + 1.25 x across and 1.25 y down. Only that part is white.
		CameraOverlayView frame = cam.overlayView;
		assertTrue(frame.selectionWidth > 0);
		Bitmap drawing = takePicture(cam, cam.findViewById(R.id.takePicture), cam.camera, cam.photoCallback,
				photo(150 + frame.selectionPosX * 5 / 4, frame.selectionPosY * 5 / 4, frame.selectionWidth * 5 / 4,
						frame.selectionHeight * 5 / 4));
		assertEquals((int) (frame.selectionWidth * 1.25), drawing.getWidth());
		assertEquals((int) (frame.selectionHeight * 1.25), drawing.getHeight());
		// Corners inset 4 to 5 pixels are white, which shows the crop matches the white rectangle
		// rather than the black around it.
		assertTrue(PictureToolsTest.white(drawing.getPixel(4, 4)));
		assertTrue(PictureToolsTest.white(drawing.getPixel(drawing.getWidth() - 5, drawing.getHeight() - 5)));
	}
}
