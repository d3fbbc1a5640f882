/*
 * Fetches this device's notice from the sync server and acts on it. A paper set is downloaded as a
 * zip to local storage; anything else is treated as an advertisement, whose icon is downloaded,
 * saved as a PNG and passed to the show listener. init must run first: it picks the server from
 * the notice.server system property, creates the device UUID once and builds the HTTP client.
 * loadNotices then starts a chain of the response listener, PictureLoader, one of two download
 * listeners, and finally a POST that marks the notice as seen. Static fields carry state between
 * these callbacks.
 */
package tormevan.android.sketchlens.noticeAPI;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeAPIHelper {

	static final String TAG = "NOTICE";
	static final String DEBUG_SERVER = "http://192.168.1.69:17171";
	static final String PRODUCTION_SERVER = "https://sync.noticeservice.example";
	static final String PAPER_SET_URL = "http://cdn.noticeservice.example/sl/android_paper_sets/";
	static final boolean DEBUG = false;
	static String SERVER_URL;

	static SharedPreferences.Editor editor;
	static SharedPreferences pref;
	static String imageDirectory;
	static String userAgent;
	static Context context;

	/**
	 * Set by the response listener and read later by the download listeners, which receive no
	 * notice of their own.
	 */
	static PaperZip currentPaperZip;
	static Advertisement currentAd;
	static ShowAdvertisementListener showListener;
	static DownloadListener downloadListener;
	
	/**
	 * Acknowledgements are sent and their result is ignored.
	 */
	static HTTPListener postAdvertisementAckListener = new HTTPListener() {
		@Override
		public void onSuccess(String response, int statusCode) {
		}
		@Override
		public void onFailure(int statusCode) {
		}
		@Override
		public void onFinish() {
		}
	};
	
	/**
	 * Called on a PictureLoader download thread with a null bitmap, because raw file downloads
	 * decode nothing, so only currentPaperZip is used.
	 */
	static PictureLoader.DownloadPictureListener loadPaperSetListener = new PictureLoader.DownloadPictureListener() {

		@Override
		public void onDownloadComplete(Bitmap bitmap) {
			Log.v("PaperDownload", "complete");
			// The context given to init must be an Activity; the listener call is moved to the UI
			// thread.
			Activity a = (Activity)context;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(downloadListener != null) {
						downloadListener.notifyDownloadFinished(currentPaperZip);
					}
				}
			});
			
			try {
				// Confirm to the server that the user have successfully receive the ad
				JSONObject o = new JSONObject();
				// The notice id of the response is reported as seen, not the paper set id.
				o.put("seen", currentPaperZip.notice_id);
				HTTPLoader.httpPost(
						SERVER_URL + "/sync/v2/notices/" + pref.getString("pref_uuid", ""),
						o.toString(),
						postAdvertisementAckListener);
			} 
			catch(JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDownloadFailed(Bitmap bitmap) {
			Log.v("PaperDownload", "failed");
		}
	};

	/* Listener called when a picture advertisement is downloaded */
	static PictureLoader.DownloadPictureListener loadPictureListener = new PictureLoader.DownloadPictureListener() {

		@Override
		public void onDownloadComplete(Bitmap bitmap) {
			try {
				// Save the downloaded picture into the image directory
				String imgFile = imageDirectory + "/notif_" + new Random().nextInt() + ".png";
				Log.v(TAG, "DOANWLOD COMPLETE " + imgFile);
				File f = new File(imgFile);
				try (OutputStream out = new FileOutputStream(f)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				// The bitmap is recycled once it is written, so from here on only the saved file
				// is used.
				bitmap.recycle();

				// The ad is shown before the seen acknowledgement is sent, and an exception at any
				// step skips the steps after it.
				showAdvertisement(currentAd, f.getAbsolutePath());

				// Confirm to the server that the user have successfully receive the ad
				JSONObject o = new JSONObject();
				o.put("seen", currentAd.id);
				HTTPLoader.httpPost(
						SERVER_URL + "/sync/v2/notices/" + pref.getString("pref_uuid", ""),
						o.toString(),
						postAdvertisementAckListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDownloadFailed(Bitmap bitmap) {
		}
	};
	static HTTPListener listener = new HTTPListener() {
		@Override
		public void onSuccess(String response, int statusCode) {
			try {
				Log.v(TAG, "Response : " + response);
				JSONObject o = new JSONObject(response);
				
				// Any type other than paper_set is treated as an advertisement; a missing type key
				// throws, and the response is dropped.
				if(o.getString("type").equals("paper_set")) {
					// PAPER SET
					JSONObject paperObj = o.getJSONObject("set");
					currentPaperZip = PaperZip.fromJSONObject(paperObj);
					currentPaperZip.notice_id = o.getString("id");
					// The notice.paper_sets property can override the base URL; for a set with id
					// abc the download is that base followed by abc.zip.
					String raw_url = System.getProperty("notice.paper_sets", PAPER_SET_URL);
					
					String url = String.format("%s%s.zip", raw_url, currentPaperZip.id);
					File dir = new File("/sdcard/SketchLens/.papers");
					if(!dir.exists()) {
						dir.mkdirs();
					}
					String localFile = String.format(
							"/sdcard/SketchLens/.papers/%s.zip", 
							currentPaperZip.id);
					String papersPath = dir.getCanonicalPath() + File.separator;
					// The target must resolve inside the papers directory: an id of ../x resolves
					// to x.zip in the parent folder, which fails the prefix test, so nothing is
					// downloaded.
					if (!new File(localFile).getCanonicalPath().startsWith(papersPath)) {
						Log.v(TAG, "Invalid paper set id : " + currentPaperZip.id);
						return;
					}
					Log.v("DOWNLOAD", url);
					PictureLoader.downloadFile(url, localFile, loadPaperSetListener);
				}
				else {
					// ADVERTISEMENT
					currentAd = Advertisement.fromJSONObject(o);
					// The icon URL is fetched as a bitmap, and loadPictureListener then saves and
					// shows it.
					PictureLoader.downloadPicture(currentAd.destination_icon, loadPictureListener);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A failed request does nothing here.
		@Override
		public void onFailure(int statusCode) {

		}

		@Override
		public void onFinish() {
		}
	};

	/**
	 * This function has to be called to set up the Api
	 *
	 * @param svcontext		The reference to the calling context
	 * @param imageDir		The temporary location to write the notification picture
	 * @param _userAgent    The user agent that the API should use
	 */
	public static void init(Context svcontext, String imageDir, String _userAgent) {
		// The notice.server system property overrides the production server.
		SERVER_URL = System.getProperty("notice.server", NoticeAPIHelper.PRODUCTION_SERVER);
		userAgent = _userAgent;
		imageDirectory = imageDir;
		context = svcontext;
		pref = PreferenceManager.getDefaultSharedPreferences(svcontext);
		editor = pref.edit();
		// A UUID is created only when none is stored, so the same one identifies the device in
		// every notice URL across launches.
		if (pref.getString("pref_uuid", "").equalsIgnoreCase("")) {
			String uuid = "" + UUID.randomUUID();
			editor.putString("pref_uuid", uuid);
			editor.commit();
		}

		// HTTPLoader.init reads userAgent, so it must run after the assignment above.
		HTTPLoader.init(svcontext);
	}

	/**
	 * This listener is called the API wants to show an advertisement
	 */
	public interface ShowAdvertisementListener {
		public void show(Advertisement ad, String imagePath);
	}
	
	public interface DownloadListener {
		public void notifyDownloadFinished(PaperZip zip);
	}

	/**
	 * Registers the listener that displays an advertisement.
	 * The listener is called on the UI thread.
	 *
	 * @param l		The listener to register
	 */
	public static void setShowAdListener(ShowAdvertisementListener l) {
		// Only one listener is kept: a new call replaces the old one, and null stops ads from
		// being shown.
		NoticeAPIHelper.showListener = l;
	}
	
	public static void setDownloadListener(DownloadListener l) {
		NoticeAPIHelper.downloadListener = l;
	}

	/**
	 * Use this function to load notices from API
	 *
	 */
	public static void loadNotices(JSONObject params) {
		// params becomes the X-User-Profile header of this GET and of any later GET that passes no
		// profile.
		HTTPLoader.httpGet(SERVER_URL + "/sync/v2/notices/" + pref.getString("pref_uuid", ""),
				params, listener);
	}

	private static void showAdvertisement(final Advertisement ad, final String iconPath) {
		Log.v(TAG, "Show Advertisement");
		// Called from a download thread, so the listener call is posted to the UI thread; nothing
		// is shown when no listener is set.
		Activity a = (Activity) context;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (NoticeAPIHelper.showListener != null) {
					NoticeAPIHelper.showListener.show(ad, iconPath);
				}
			}
		});
	}
}
