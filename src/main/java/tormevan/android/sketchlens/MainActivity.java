/*
 * Starts the app. onCreate fills the static preferences, font and sounds that other classes read
 * through MainActivity; it binds the billing service, builds the browse and edit managers and the
 * sharing queue, and asks for notices. The public methods move between DragableSpace screens:
 * receiveImage takes a camera result to the edit screen, and transitionToBrowsing saves the
 * finished card and slides back to browsing. onActivityResult sends purchase results to PaperStore
 * and every other result to SharingManager.
 */
package tormevan.android.sketchlens;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.example.testoverlay.SharingManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

import tormevan.android.sketchlens.noticeAPI.Advertisement;
import tormevan.android.sketchlens.noticeAPI.NoticeAPIHelper;
import tormevan.android.sketchlens.noticeAPI.PaperZip;

/**
 * The app's start: holds the shared preferences, font and sounds, and joins the three screens of
 * the DragableSpace (menu 0, browse 1, edit 2) with the camera, the store, sharing and notices.
 */
public class MainActivity extends Activity {

	static final String MIXPANEL_TOKEN = "MIXPANEL_TOKEN";

	/**
	 * Indexes into sounds, in the order the files are loaded in onCreate.
	 */
	static final int SOUND_CLICK = 0;
	static final int SOUND_PAPER = 1;
	static final int SOUND_SNAP = 2;

	public static MainActivity instance;
	public static SharedPreferences pref;
	public static SharedPreferences.Editor editor;
	public static Typeface bandaRegular;

	/**
	 * Static, so playSound works without an activity reference; it is filled in onCreate, so
	 * playSound must not run before that.
	 */
	static SoundPool soundPool;
	static int[] sounds;

	BrowseManager browseManager;
	EditManager editManager;
	MixpanelAPI mixpanel;
	/**
	 * Null until the billing service connects, and again after it disconnects; PaperStore receives
	 * whatever it holds when a purchase result arrives.
	 */
	IInAppBillingService mService;
	float density;
	View space;
	DragableSpace dragableSpace;

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Both this and SharingManager.pref are the default preferences, so counters written on
		// either side are seen by both.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		// The user's creation time, which MixPanelHelper reports as the user's age.
		if (!pref.contains("timestamp")) {
			editor.putLong("timestamp", System.currentTimeMillis());
			editor.commit();
		}

		density = getResources().getDisplayMetrics().density;
		bandaRegular = Typeface.createFromAsset(getAssets(), "fonts/regular.ttf");
		// Up to three sounds can play at once. load returns ids before loading finishes, so a
		// sound played too early may stay silent.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		sounds = new int[] { soundPool.load(this, R.raw.ok_button, 1),
				soundPool.load(this, R.raw.paper, 1), soundPool.load(this, R.raw.snap, 1) };

		// OpenCV must be loaded before the first picture is processed.
		OpenCVLoader.initDebug();
		mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);

		// The billing service is bound by action and package; mServiceConn sets mService once it
		// connects.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		CameraTransitionManager.init();
		setContentView(R.layout.main);
		space = findViewById(R.id.dragableSpace1);
		dragableSpace = (DragableSpace) space;

		browseManager = new BrowseManager(this);
		editManager = new EditManager(this);
		// SharingManager.init also restarts uploads left in its queue file by earlier runs.
		SharingManager.init(this);

		// Notices and their images are kept under SketchLens/.notifications on external storage;
		// mkdirs leaves an existing folder as it is.
		File notifications = new File(Environment.getExternalStorageDirectory(), "SketchLens/.notifications");
		notifications.mkdirs();
		// The user agent names the app, the Android release, and the device's maker and device
		// name.
		String userAgent = String.format("SketchLens/1.0 (Android %s) (%s %s)", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.DEVICE);
		NoticeAPIHelper.init(this, notifications.getAbsolutePath(), userAgent);
		NoticeAPIHelper.setShowAdListener(new NoticeAPIHelper.ShowAdvertisementListener() {
			@Override
			public void show(Advertisement ad, String imagePath) {
				// The advertisement's destination is kept in preferences under notice_destination
				// before the notice images are loaded.
				editor.putString("notice_destination", ad.destination);
				editor.commit();
				PictureTools.loadNotifications(MainActivity.this);
			}
		});
		NoticeAPIHelper.setDownloadListener(new NoticeAPIHelper.DownloadListener() {
			@Override
			public void notifyDownloadFinished(PaperZip zip) {
				// Each finished download runs PaperStorage.init before the new set is added.
				PaperStorage.init(MainActivity.this);
				PaperStorage.addSet(MainActivity.this, zip.id, zip.label, zip.free, zip.tier);
			}
		});
		// The profile sent with the notice request carries the number of saved sketches, which
		// transitionToBrowsing raises by one per saved card.
		JSONObject profile = new JSONObject();
		try {
			profile.put("sketches", pref.getInt("nb_pictures", 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NoticeAPIHelper.loadNotices(profile);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing connection bound in onCreate.
		unbindService(mServiceConn);
	}

	public static void playSound(int sound) {
		// sound is SOUND_CLICK, SOUND_PAPER or SOUND_SNAP, played at full volume on both sides,
		// with no loop and at normal rate.
		soundPool.play(sounds[sound], 1f, 1f, 0, 0, 1f);
	}

	public void startCamera() {
		// The transition overlay is shown before the camera activity starts, so it covers the
		// switch.
		CameraTransitionManager.show(this);
		startActivity(new Intent(this, CameraPreview.class));
	}

	/**
	 * Receives the cropped photo from the camera, cleans it and shows it on the edit screen.
	 */
	public void receiveImage(Bitmap bitmap) {
		Bitmap drawing = PictureTools.loadBitmap(this, bitmap, 1);
		editManager.changeBitmap(drawing);
		editManager.resetAnims();
		// setToScreen jumps to the edit screen at once, while transitionToBrowsing slides with
		// snapToScreen.
		dragableSpace.setToScreen(2);
	}

	/**
	 * Saves the finished card into SketchLens/, where CardAdapter lists the cards, and puts it on
	 * top of the stack.
	 */
	public void transitionToBrowsing() {
		Bitmap card = editManager.card.generatePicture();
		File dir = new File(Environment.getExternalStorageDirectory(), "SketchLens");
		dir.mkdirs();
		// The millisecond time in the name gives each saved card its own file, such as
		// sketch_123456.png.
		File file = new File(dir, "sketch_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			card.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			Log.e("MainActivity", "card not saved", e);
			return;
		}
		// The card is counted only after its file is written, so nb_pictures follows the saved
		// cards.
		editor.putInt("nb_pictures", pref.getInt("nb_pictures", 0) + 1);
		editor.commit();
		browseManager.addCard(file.getAbsolutePath(), card);
		dragableSpace.snapToScreen(1);
	}

	/**
	 * Jumps to screen 1 at once; showCenterScreen slides there instead.
	 */
	public void switchToBrowse() {
		dragableSpace.setToScreen(1);
	}

	public void showCenterScreen() {
		dragableSpace.snapToScreen(1);
	}

	public void backToMenu() {
		dragableSpace.snapToScreen(0);
	}

	public void instantBackToTop() {
		browseManager.instantBackToTop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Purchase results go only to PaperStore; every other request code is forwarded to the
		// sharing items.
		if (requestCode == PaperStore.PURCHASE)
			PaperStore.handlePurchaseResponse(this, mService, requestCode, resultCode, data);
		else
			SharingManager.callBack(requestCode, resultCode, data);
	}
}
