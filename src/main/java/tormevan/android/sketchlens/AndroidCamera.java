/*
 * Runs a full-screen portrait camera screen that takes one photo and hands a cropped part of it
 * back to MainActivity. surfaceCreated opens the camera, restores the flash and focus choices kept
 * in MainActivity.pref, and picks preview and picture sizes against the size of
 * MainActivity.instance.space. surfaceChanged then starts the preview, and surfaceDestroyed
 * releases the camera. A shutter tap goes through optional auto-focus to takePicture, and
 * SavePhotoTask decodes the JPEG off the UI thread. Its onPostExecute crops the decoded picture
 * with mapBitmap, using the overlay's selection and the two stored resolutions, then passes the
 * result on and closes the activity.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class AndroidCamera extends Activity implements SurfaceHolder.Callback
{
	public View focusButton;
	public View flashButton;

	Camera camera;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	/**
	 * Lets surfaceChanged stop a running preview before it restarts it on the new surface.
	 */
	boolean previewing = false;

	CameraOverlayView overlayView;

	/**
	 * Static, so the picture is reachable from outside the activity; SavePhotoTask first stores
	 * the full decoded picture here and then replaces it with the cropped one.
	 */
	public static Bitmap bitmap;
	/**
	 * Both are filled in surfaceCreated and read by mapBitmap; their width and height follow the
	 * argument order of Resolution.set, not the camera's.
	 */
	private Resolution previewResolution = new Resolution();
	private Resolution finalResolution = new Resolution();

	/**
	 * Values stored under "camera_focus"; surfaceCreated also reads -1 there to mean that no
	 * choice is saved yet.
	 */
	static final int FOCUS_DEFAULT = 0;
	static final int FOCUS_REAL_TIME = 1;
	static final int FOCUS_AUTO = 2;

	/**
	 * Values stored under "camera_flashmode"; -1 there means that nothing is saved yet.
	 */
	static final int FLASH_ON = 1;
	static final int FLASH_OFF = 2;

	PictureCallback photoCallback = new PictureCallback()
	{
		@SuppressLint("NewApi")
		public void onPictureTaken(final byte[] data, final Camera camera)
		{
			Log.v("Picture", "TAKEN");
			// From Honeycomb on, plain execute() queues tasks on one serial executor, so the
			// thread pool executor is named to let decoding start without waiting behind other
			// tasks.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				new SavePhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
			}
			else
			{
				new SavePhotoTask().execute(data);
			}
		}
	};

	AutoFocusCallback focusCallBack = new AutoFocusCallback()
	{

		@Override
		public void onAutoFocus(boolean success, Camera focusedCamera)
		{
			Log.v("FOCUS", "TAKEN");
			// Asks the VM for a garbage collection before the camera delivers a full-size JPEG.
			System.gc();
			// The success flag is ignored, so a picture is taken even when focusing failed.
			camera.takePicture(null, null, photoCallback);
		}
	};

	PictureCallback photoRawCallback = new PictureCallback()
	{

		@Override
		public void onPictureTaken(byte[] data, Camera rawCamera)
		{
		}
	};
	boolean supportFocusAuto = false;
	boolean supportFocusRealTime = false;

	/**
	 * Reads the stored focus mode, switches the open camera to the other mode, and stores and
	 * shows the new choice; camera must be open, as it is between surfaceCreated and
	 * surfaceDestroyed.
	 */
	public void toggleFocusMode()
	{
		Camera.Parameters parameters = camera.getParameters();
		int cameraFocus = MainActivity.pref.getInt("camera_focus", FOCUS_DEFAULT);
		// FOCUS_DEFAULT means neither mode was available, so the button does nothing. Any other
		// value flips between continuous and auto, continuous only where the camera supports it.
		if (cameraFocus == FOCUS_DEFAULT)
		{
			//do nothing
		}
		else if (cameraFocus == FOCUS_REAL_TIME)
		{
			MainActivity.editor.putInt("camera_focus", FOCUS_AUTO);
			MainActivity.editor.commit();
			focusButton.setBackgroundResource(R.drawable.camera_focus_selector);
			parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(parameters);
			Toast.makeText(this, "Auto-focus mode enabled", Toast.LENGTH_SHORT).show();
		}
		else if (supportFocusRealTime)
		{
			MainActivity.editor.putInt("camera_focus", FOCUS_REAL_TIME);
			MainActivity.editor.commit();
			focusButton.setBackgroundResource(R.drawable.camera_focus_circle_selector);
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
			Toast.makeText(this, "Real-time focus mode enabled", Toast.LENGTH_SHORT).show();
		}
	}

	boolean ignoreChange = false;

	/**
	 * Turns the torch on only when the stored mode is FLASH_OFF and the device has a flash. Any
	 * other case, including no stored value (-1), turns it off and stores FLASH_OFF. Torch mode
	 * keeps the light on continuously instead of firing it at capture.
	 */
	public void toggleFlashMode()
	{
		Camera.Parameters parameters = camera.getParameters();
		int cameraFlashMode = MainActivity.pref.getInt("camera_flashmode", -1);
		boolean isFlashSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if (cameraFlashMode == FLASH_OFF && isFlashSupported)
		{
			flashButton.setBackgroundResource(R.drawable.camera_flash_selector);
			parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
			MainActivity.editor.putInt("camera_flashmode", FLASH_ON);
			MainActivity.editor.commit();
			camera.setParameters(parameters);
		}
		else
		{
			flashButton.setBackgroundResource(R.drawable.camera_flash_disabled_selector);
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			MainActivity.editor.putInt("camera_flashmode", FLASH_OFF);
			MainActivity.editor.commit();
			camera.setParameters(parameters);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
		setContentView(R.layout.camera);

		focusButton = findViewById(R.id.focusButton);
		focusButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFocusMode();
			}
		});

		flashButton = findViewById(R.id.flashButton);
		flashButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFlashMode();
			}
		});

		overlayView = (CameraOverlayView) findViewById(R.id.cameraOverlayView1);

		findViewById(R.id.cameraLayout).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		TextView info_bubble = (TextView)findViewById(R.id.info_bubble);
		info_bubble.setTypeface(MainActivity.bandaRegular);

		// The static context lets SavePhotoTask finish this activity from onPostExecute.
		context = this;
		getWindow().setFormat(PixelFormat.UNKNOWN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		surfaceView = (SurfaceView) findViewById(R.id.camerapreview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Needed before Honeycomb for a surface that shows a camera preview; later versions set
		// the type automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		View closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tells MainActivity to go back to browsing before this screen closes.
				MainActivity.instance.switchToBrowse();
				finish();
			}
		});

		View takePicture = findViewById(R.id.takePicture);
		takePicture.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{

					// With auto-focus chosen, focusCallBack takes the picture once focusing ends;
					// otherwise the picture is taken at once. Either way the JPEG arrives in
					// photoCallback.
					if (MainActivity.pref.getInt("camera_focus", FOCUS_DEFAULT) == FOCUS_AUTO)
					{
						camera.autoFocus(focusCallBack);
					}
					else
					{
						camera.takePicture(null, null, photoCallback);
					}
				}
				catch (Exception e)
				{
					// Any exception is only printed; no picture is taken and the screen stays
					// open.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CameraTransitionManager.hide();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		overridePendingTransition(0, R.anim.fade_out_anim);
	}
	
	static Activity context;

	/**
	 * Maps a selection given in overlay pixels onto the decoded picture, scaling its size and its
	 * position about the shared centre.
	 */
	public Bitmap mapBitmap(Bitmap bitmap, int posX, int posY, int selectionWidth, int selectionHeight)
	{

		float conversionRatio;

		// ratio is height over width as stored by Resolution.set. A picture with a smaller ratio
		// than the preview is scaled by heights, otherwise by widths. For a preview of width 1440
		// and height 1920 and a picture of width 1944 and height 2592, both ratios are 1.333, so
		// the else branch gives 1944 / 1440 = 1.35.
		if (finalResolution.ratio < previewResolution.ratio)
		{
			conversionRatio = finalResolution.height * 1.0f / (previewResolution.height * 1.0f);
		}
		else
		{
			conversionRatio = finalResolution.width * 1.0f / (previewResolution.width * 1.0f);
		}
		Log.v("Bitmap", bitmap.getWidth() + "*" + bitmap.getHeight());
		Log.v("Preview", previewResolution.width + "*" + previewResolution.height);
		Log.v("Final", finalResolution.width + "*" + finalResolution.height);
		Log.v("Ratio", "" + conversionRatio);

		// The compound assignment casts back to int, so sizes are truncated; a width of 300 at
		// 1.35 becomes 405.
		selectionWidth *= conversionRatio;
		selectionHeight *= conversionRatio;

		// The overlay, the preview and the picture share their centre, so the position is scaled
		// about it. Overlay width 720, picture width 1944 and posX 160 give 972 - 200 * 2.025 = 567.
		posX = (int) (finalResolution.width / 2 + (posX - overlayView.getWidth() / 2) * conversionRatio);
		posY = (int) (finalResolution.height / 2 + (posY - overlayView.getHeight() / 2) * conversionRatio);

		Log.v("Pos", posX + " " + posY);

		Bitmap result;
		Matrix matrix = new Matrix();
		// A picture wider than it is tall is landscape while the overlay is portrait. So the crop
		// rectangle is read with x and y, and width and height, swapped, and the result is turned
		// a quarter turn. Bitmap.createBitmap throws if the rectangle runs past the picture's
		// edges.
		if (bitmap.getWidth() > bitmap.getHeight())
		{
			matrix.preRotate(90);
			result = Bitmap.createBitmap(bitmap, posY, posX, selectionHeight, selectionWidth, matrix, true);
		}
		else
		{
			result = Bitmap.createBitmap(bitmap, posX, posY, selectionWidth, selectionHeight);
		}
		return result;
	}

	/**
	 * Decodes the JPEG on a background thread; onPostExecute runs on the UI thread, where the crop
	 * and hand-off touch views and MainActivity. The Uri result is always null.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, Uri>
	{
		protected Uri doInBackground(byte[]... jpeg)
		{
			Uri uri = null;
			try
			{
				Log.v("BEFORE", "DECODE");
				// If decoding throws, the exception is logged and the static field keeps its
				// earlier value.
				bitmap = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length);
				Log.v("AFTER", "DECODE");
			}
			catch (Exception e)
			{
				Log.e("PictureDemo", "Exception in photoCallback", e);
			}
			return uri;
		}

		protected void onPostExecute(Uri uri)
		{
			Log.v("Finish", "Finish ");
			MainActivity.instance.instantBackToTop();
			// The selection is in overlay pixels; mapBitmap turns it into a crop of the full
			// picture.
			bitmap = mapBitmap(bitmap, overlayView.selectionPosX, overlayView.selectionPosY, overlayView.selectionWidth, overlayView.selectionHeight);
			MainActivity.instance.receiveImage(bitmap);
			context.finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// The preview must be stopped before the display surface is changed and then restarted on
		// it.
		if (previewing)
		{
			camera.stopPreview();
			previewing = false;
		}

		// camera is null after surfaceDestroyed, and then nothing is started.
		if (camera != null)
		{
			try
			{
				surfaceView.setBackgroundColor(Color.TRANSPARENT);
				Log.v("SETPREVIEWDISPLAY", "!!!");
				camera.setPreviewDisplay(this.surfaceHolder);
				// Rotates the preview 90 degrees for this portrait layout.
				camera.setDisplayOrientation(90);
				camera.startPreview();
				previewing = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the display rotation to degrees and stores it as the rotation the camera applies to
	 * captured pictures; camera must be open here.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf)
	{
		super.onConfigurationChanged(conf);

		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getOrientation();
		int degrees = 0;
		switch (rotation)
		{
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		Camera.Parameters parameters = camera.getParameters();
		parameters.setRotation(degrees);
		camera.setParameters(parameters);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Camera.open takes the first back-facing camera; surfaceDestroyed releases it again.
		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// Picture rotation starts at 90 degrees to match the portrait layout;
		// onConfigurationChanged may change it later.
		parameters.setRotation(90);

		// Detecting both modes here lets toggleFocusMode and the default choice below use only
		// modes the camera lists.
		List<String> currentFocusModes = parameters.getSupportedFocusModes();
		for (int i = 0; i < currentFocusModes.size(); i++)
		{
			String mode = currentFocusModes.get(i);
			Log.v("Mode supported", mode);
			if (mode.equals(Parameters.FOCUS_MODE_AUTO))
			{
				supportFocusAuto = true;
			}
			if (mode.equals(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				supportFocusRealTime = true;
			}
		}

		int cameraFocus = MainActivity.pref.getInt("camera_focus", -1);
		int cameraFlashMode = MainActivity.pref.getInt("camera_flashmode", -1);
		boolean isFlashSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		// Only a stored FLASH_ON on a device with a flash turns on the torch. Otherwise the flash
		// is forced off and FLASH_OFF is stored, so a missing value ends as FLASH_OFF.
		if (cameraFlashMode == FLASH_ON && isFlashSupported)
		{
			flashButton.setBackgroundResource(R.drawable.camera_flash_selector);
			parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);

			MainActivity.editor.putInt("camera_flashmode", FLASH_ON);
			MainActivity.editor.commit();
		}
		else
		{
			flashButton.setBackgroundResource(R.drawable.camera_flash_disabled_selector);
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);

			MainActivity.editor.putInt("camera_flashmode", FLASH_OFF);
			MainActivity.editor.commit();
		}

		// A stored choice is applied as it is. With none stored (-1), continuous focus is
		// preferred, then auto, else FOCUS_DEFAULT. A stored FOCUS_DEFAULT stays on later opens,
		// because only -1 triggers detection.
		if (cameraFocus == FOCUS_REAL_TIME || (cameraFocus == -1 && supportFocusRealTime))
		{
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			MainActivity.editor.putInt("camera_focus", FOCUS_REAL_TIME);
			MainActivity.editor.commit();
			focusButton.setBackgroundResource(R.drawable.camera_focus_circle_selector);
		}
		else if (cameraFocus == FOCUS_AUTO || (cameraFocus == -1 && supportFocusAuto))
		{
			parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			MainActivity.editor.putInt("camera_focus", FOCUS_AUTO);
			MainActivity.editor.commit();
			focusButton.setBackgroundResource(R.drawable.camera_focus_selector);
		}
		else
		{
			MainActivity.editor.putInt("camera_focus", FOCUS_DEFAULT);
			MainActivity.editor.commit();
			focusButton.setBackgroundResource(R.drawable.camera_focus_selector);
		}

		// The space view's size is the area the preview must cover. Its width is compared with a
		// size's height and its height with a size's width, matching the 90 degree display
		// rotation.
		View space = MainActivity.instance.space;
		int spaceWidth = space.getWidth();
		int spaceHeight = space.getHeight();

		Point camFinalRes = new Point();
		Point camPreviewRes = new Point();

		List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
		// The loop keeps the last listed size that covers the space, not the closest one; if none
		// covers it, the preview size stays unchanged.
		for (int i = 0; i < sizeList.size(); i++)
		{
			Camera.Size size = sizeList.get(i);
			Log.v("Preview supported", "" + size.width + " " + size.height);
			if (size.height >= spaceWidth && size.width >= spaceHeight)
			{
				camPreviewRes.x = size.width;
				camPreviewRes.y = size.height;

				parameters.setPreviewSize(size.width, size.height);
				previewResolution.set(size.width, size.height);
				Log.v("Preview", "Select");
			}
		}

		// handleSmallPreview sets the preview size again and overwrites previewResolution with the
		// scaled surface size, so mapBitmap measures the overlay against the surface.
		Camera.Size finalSize = handleSmallPreview(sizeList, parameters, spaceWidth, spaceHeight);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

		// The returned size holds the long side in width, so it is swapped into the portrait
		// view's height.
		params.height = finalSize.width;
		params.width = finalSize.height;

		Log.v("SetSurfaceSize", "" + finalSize.height + "*" + finalSize.width);

		surfaceView.setLayoutParams(params);

		sizeList = parameters.getSupportedPictureSizes();
		// Same rule as for the preview: the last listed picture size that covers the space wins,
		// and finalResolution stays at zero when none does.
		for (int i = 0; i < sizeList.size(); i++)
		{
			Camera.Size size = sizeList.get(i);
			Log.v("Picture supported", "" + size.width + " " + size.height);
			if (size.height >= spaceWidth && size.width >= spaceHeight)
			{
				camFinalRes.x = size.width;
				camFinalRes.y = size.height;
				parameters.setPictureSize(size.width, size.height);
				finalResolution.set(size.width, size.height);
				Log.v("Picture", "Select");
			}
		}

		// Nothing above reaches the camera until this call, so all choices take effect together.
		camera.setParameters(parameters);
	}

	/**
	 * Uses a 960x720 preview where the camera lists it. It scales that frame so it covers the
	 * whole space, matching one side and overflowing the other. It overwrites the
	 * previewResolution chosen earlier.
	 */
	private Camera.Size handleSmallPreview(List<Camera.Size> sizeList, Camera.Parameters parameters, int spaceWidth, int spaceHeight)
	{
		// Camera.Size equality compares width and height, so contains finds a listed 960x720 even
		// though this is a new object.
		Camera.Size size = camera.new Size(960, 720);
		// A camera without 960x720 keeps the preview size it already has.
		if (!sizeList.contains(size))
			size = parameters.getPreviewSize();
		Log.v("Preview supported", "" + size.width + " " + size.height);

		// The preview size is set before size is changed below, so the camera keeps the real frame
		// size while size becomes the on-screen size.
		parameters.setPreviewSize(size.width, size.height);

		// Orders the sides so that the ratio is long side over short side, whatever the camera's
		// orientation.
		int previewWidth = Math.min(size.width, size.height);
		int previewHeight = Math.max(size.width, size.height);

		float ratioPreview = previewHeight * 1.0f / (previewWidth * 1.0f);
		float ratioScreen = spaceHeight * 1.0f / (spaceWidth * 1.0f);

		// A 960x720 frame gives 1.333 and a 1080x1920 space gives 1.778, so the else branch sets
		// width 1920 and height 1440, covering 1080 across with overflow. A frame taller than the
		// screen instead matches the width and overflows the height.
		if (ratioPreview > ratioScreen)
		{
			size.height = spaceWidth;
			size.width = (int) (size.height * ratioPreview);
		}
		else
		{
			size.width = spaceHeight;
			size.height = (int) (size.width / ratioPreview);
		}

		Log.v("SpecialRes", size.height + "*" + size.width);
		// Same argument order as in surfaceCreated: the width goes first and is stored as height.
		previewResolution.set(size.width, size.height);
		return size;
	}

	public Point getScreenSize()
	{
		Display display = getWindowManager().getDefaultDisplay();
		return new Point(display.getWidth(), display.getHeight());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Tells MainActivity to show browsing; the super call then handles the key as usual, which
		// closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			MainActivity.instance.switchToBrowse();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Releasing frees the camera; clearing the field makes surfaceChanged skip until
		// surfaceCreated opens it again.
		camera.stopPreview();
		camera.release();
		camera = null;
		previewing = false;
	}

	/**
	 * set takes its first argument as height and its second as width, and ratio is height over
	 * width. Callers pass a size's width first, so height holds the long side of a landscape size.
	 */
	private class Resolution
	{
		int width;
		int height;
		float ratio;

		public void set(int h, int w)
		{
			width = w;
			height = h;
			ratio = height * 1.0f / (width * 1.0f);
		}
	}
}
