/*
 * A ViewGroup that wraps one SurfaceView to show the camera preview, pick preview and picture
 * sizes from the camera's supported lists against the full display size, and capture a photo
 * cropped to the overlay's selection. setCamera caches the supported sizes and requests layout,
 * onMeasure chooses mPreviewSize and then mPictureSize, and surfaceChanged applies both and starts
 * the preview, so setCamera and a measure pass must come before the surface changes. takePicture
 * captures either directly or after autofocus. photoCallback then decodes the JPEG on a background
 * task into the static bitmap, and the task's UI-thread step crops it with mapBitmap, hands it to
 * MainActivity and finishes CameraPreview.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

public class Preview extends ViewGroup implements SurfaceHolder.Callback {
	private final String TAG = "Preview";

	SurfaceView mSurfaceView;
	SurfaceHolder mHolder;
	/**
	 * Both sizes stay null until setCamera has supplied supported sizes and onMeasure has run.
	 */
	Size mPreviewSize;
	Size mPictureSize;
	List<Size> mSupportedPreviewSizes;
	List<Size> mSupportedPictureSizes;
	Camera mCamera;

	Preview(Context context) {
		super(context);

		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		// The push-buffer type is what camera preview surfaces needed on older platform versions;
		// newer versions set it automatically.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);

		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * requestLayout triggers onMeasure, which needs the cached lists. A null camera keeps any
	 * earlier lists.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null) {
			mSupportedPreviewSizes = mCamera.getParameters()
					.getSupportedPreviewSizes();
			mSupportedPictureSizes = mCamera.getParameters()
					.getSupportedPictureSizes();
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// We purposely disregard child measurements because act as a
		// wrapper to a SurfaceView that centers the camera preview instead
		// of stretching it.
		Resolution r = getScreenResolution();
		final int width = r.width;
		final int height = r.height;

		// The parent's measure specs are ignored: the view always claims the whole physical
		// display, e.g. 1080x1920.
		setMeasuredDimension(width, height);
		Log.v("Measure", width + " " + height);

		if (mSupportedPreviewSizes != null) {
			mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width,
					height);
			// The picture size is matched to the preview's ratio, so it must be chosen after
			// mPreviewSize.
			mPictureSize = getOptimalPictureSize(mSupportedPictureSizes,
					mPreviewSize, width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed && getChildCount() > 0) {
			final View child = getChildAt(0);

			// Project the full capability of the camera onto the screen
			final int width = r - l;
			final int height = b - t;

			// Without a chosen preview size, the view's own size is used, so the child fills the
			// view.
			int previewWidth = width;
			int previewHeight = height;
			if (mPreviewSize != null) {
				previewWidth = mPreviewSize.width;
				previewHeight = mPreviewSize.height;
			}

			Log.v("Layout", "l=" + l);
			Log.v("Layout", "t=" + t);
			Log.v("Layout", "r=" + r);
			Log.v("Layout", "b=" + b);
			// Center the child SurfaceView within the parent.
			if (width * previewHeight < height * previewWidth) {
				final int scaledChildWidth = previewHeight * height
						/ previewWidth;
				child.layout((width - scaledChildWidth) / 2, 0,
						(width + scaledChildWidth) / 2, height);
				Log.v("CHOICE", "=>1");
				Log.v("Layout", "l=" + (width - scaledChildWidth) / 2);
				Log.v("Layout", "t=" + 0);
				Log.v("Layout", "r=" + (width + scaledChildWidth) / 2);
				Log.v("Layout", "b=" + height);

			} else {
				final int scaledChildHeight = previewWidth * width
						/ previewHeight;
				child.layout(0, (height - scaledChildHeight) / 2, width,
						(height + scaledChildHeight) / 2);
				Log.v("CHOICE", "=>2");
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, tell the camera where to draw.
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				// Turns the landscape sensor output upright for the portrait screen.
				mCamera.setDisplayOrientation(90);
			}
		} catch (IOException exception) {
			Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		if (mCamera != null) {
			// The preview must stop before the surface it draws into is released.
			mCamera.stopPreview();
		}
	}

	private Size getOptimalPictureSize(List<Size> sizes,
			final Size mPreviewSize, int w, int h) {
		final double ASPECT_TOLERANCE = 0.02;
		final Resolution mScreenResolution = new Resolution(w, h);
		// mPreviewSize (the parameter, which hides the field) must be non-null, since it is read
		// before the list is checked.
		double targetRatio = new Resolution(mPreviewSize.width,
				mPreviewSize.height).ratio;
		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Camera sizes are landscape, so their widths are compared with the screen's height.
		int targetHeight = mScreenResolution.height;

		// Try to find an size match aspect ratio and size
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			// A size must be within 0.02 of the preview ratio and at least as wide as the screen
			// is tall. With a 1920 height and sizes 4160x2340, 1920x1080 and 1280x720, 1920x1080
			// wins with a difference of 0, and 1280x720 is rejected.
			if ((Math.abs(size.width - targetHeight) < minDiff)
					&& (size.width >= mScreenResolution.height)) {
				optimalSize = size;
				Log.v("choose", size.width + "*" + size.height);
				minDiff = Math.abs(size.width - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			// This fallback does not look for the nearest width: it keeps the last size wider than
			// the screen height, or null if there is none.
			for (Size size : sizes) {
				if (size.width > targetHeight) {
					Log.v("choose2", size.width + "*" + size.height);
					optimalSize = size;
				}
			}
		}
		return optimalSize;
	}

	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.02;
		final Resolution mScreenResolution = new Resolution(w, h);
		double targetRatio = mScreenResolution.ratio;
		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = mScreenResolution.height;

		// Try to find an size match aspect ratio and size
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.width - targetHeight) < minDiff) {
				optimalSize = size;
				Log.v("choose", size.width + "*" + size.height);
				minDiff = Math.abs(size.width - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			// Resetting minDiff lets the fallback pick the width nearest the screen height
			// regardless of ratio. Null results only from an empty list.
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.width - targetHeight) < minDiff) {
					Log.v("choose2", size.width + "*" + size.height);
					optimalSize = size;
					minDiff = Math.abs(size.width - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		Camera.Parameters parameters = mCamera.getParameters();

		Log.v("SIZE", mPreviewSize.width + " " + mPreviewSize.height);
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

		if (mPictureSize != null) {
			parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
			Log.e("Preview", "mPictureSize not null");
		} else {
			Log.e("Preview", "mPictureSize null");
			// When no picture size was chosen, the camera's current one is recorded.
			mPictureSize = parameters.getPictureSize();
		}

		// Re-lays out so onLayout centres the child using the preview size now in effect.
		requestLayout();

		Size previewSize = parameters.getPreviewSize();
		float previewRatio = 1.0f * previewSize.width
				/ (1.0f * previewSize.height);
		Size pictureSize = parameters.getPictureSize();
		float pictureRatio = 1.0f * pictureSize.width
				/ (1.0f * pictureSize.height);

		String newLine = System.getProperty("line.separator");
		String message = String.format("%d*%d [%f]" + newLine
				+ "%d*%d [%f]", previewSize.width, previewSize.height,
				previewRatio, pictureSize.width, pictureSize.height,
				pictureRatio);

		// Parameters must be applied before startPreview for the sizes to take effect.
		mCamera.setParameters(parameters);
		mCamera.startPreview();
	}

	private Resolution getScreenResolution() {
		// CameraPreview.instance must be set before any measure pass.
		Display display = CameraPreview.instance.getWindowManager()
				.getDefaultDisplay();

		Resolution res = null;
		try {
			Point size = new Point();
			// getRealSize includes system bars. On platforms lacking it, NoSuchMethodError selects
			// the older getWidth/getHeight.
			display.getRealSize(size);
			res = new Resolution(size.x, size.y);
		} catch (NoSuchMethodError e) {
			res = new Resolution(display.getWidth(), display.getHeight());
		}
		return res;
	}

	public void takePicture() {
		// Capture failures are printed and swallowed, so the caller gets no signal.
		try {
			// In FOCUS_AUTO mode the capture is deferred to focusCallBack.
			if (MainActivity.pref.getInt("camera_focus", CameraPreview.FOCUS_DEFAULT)==CameraPreview.FOCUS_AUTO) {
				mCamera.autoFocus(focusCallBack);
			} else {
				mCamera.takePicture(null, null, photoCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by SavePhotoTask: doInBackground stores the decoded frame, and onPostExecute replaces
	 * it with the cropped result.
	 */
	public static Bitmap bitmap;

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		@SuppressLint("NewApi")
		public void onPictureTaken(final byte[] data, final Camera camera) {

			MainActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.playSound(MainActivity.SOUND_SNAP);
				}
			});
			Log.v("Picture", "TAKEN");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb on, the default executor is serial, so the thread pool is
				// requested explicitly.
				new SavePhotoTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, data);
			} else {
				new SavePhotoTask().execute(data);
			}

		}
	};

	AutoFocusCallback focusCallBack = new AutoFocusCallback() {

		public void onAutoFocus(boolean success, Camera camera) {
			Log.v("FOCUS", "TAKEN");
			System.gc();
			// The capture happens whether or not focusing succeeded.
			mCamera.takePicture(null, null, photoCallback);
		}
	};

	class SavePhotoTask extends AsyncTask<byte[], String, android.net.Uri> {

		@Override
		protected void onPostExecute(Uri result) {
			Log.v("Finish", "Finish ");
			CameraOverlayView overlay = CameraPreview.overlayView;
			if (bitmap == null) {
				Log.v("Preview", "bitmap null");
			}
			if (overlay == null) {
				Log.v("Preview", "overlayView null");
			}

			// Steps run in order: return to the top, crop, hand over the image, then close the
			// camera screen.
			MainActivity.instance.instantBackToTop();

			bitmap = mapBitmap(bitmap, overlay.selectionPosX,
					overlay.selectionPosY, overlay.selectionWidth,
					overlay.selectionHeight);
			MainActivity.instance.receiveImage(bitmap);
			CameraPreview.instance.finish();
		}

		@Override
		protected Uri doInBackground(byte[]... jpeg) {
			// The Uri is always null; only the static bitmap carries the result. A failed decode
			// leaves bitmap at its previous value.
			Uri uri = null;
			try {
				Log.v("BEFORE", "DECODE");
				bitmap = BitmapFactory.decodeByteArray(jpeg[0], 0,
						jpeg[0].length);
				Log.v("AFTER", "DECODE");
			} catch (Exception e) {
				Log.e("PictureDemo", "Exception in photoCallback", e);
			}
			return uri;
		}
	}

	public Bitmap mapBitmap(Bitmap bitmap_origin, int selectionPosX,
			int selectionPosY, int selectionWidth, int selectionHeight) {
		Resolution screenRes = getScreenResolution();
		Resolution pictureRes = new Resolution(bitmap.getWidth(),
				bitmap.getHeight());
		// The picture is scaled to the screen height; r converts screen pixels back to picture
		// pixels, and left is half the horizontal overflow hidden by centring. For example, if the
		// picture height is 3840 and the scaled height is 1920, r = 2.0, and a selection x of 100
		// with left = 60 gives posX = 320.
		Resolution scaledRes = new Resolution(
				(int) (screenRes.height / pictureRes.ratio),
				screenRes.height);
		double r = pictureRes.height * 1.0 / scaledRes.height;
		Log.v("PictureHeight", pictureRes.height + "");
		Log.v("ScaledHeight", scaledRes.height + "");
		int left = (int) ((scaledRes.width - screenRes.width) / 2.0);

		int posX = (int) ((selectionPosX + left) * r);
		int posY = (int) (selectionPosY * r);
		// Only posX is clamped; the other values are used as computed.
		if (posX < 0) {
			posX = 0;
		}

		int width = (int) (selectionWidth * r);
		int height = (int) (selectionHeight * r);
		Bitmap b;
		Matrix matrix = new Matrix();

		Log.v("bitmap width", bitmap.getWidth() + "");
		Log.v("margin", left + "");
		Log.v("scaleRatio", r + "");
		Log.v("posX", posX + "");
		Log.v("posY", posY + "");
		Log.v("width", width + "");
		Log.v("height", height + "");
		Log.v("screenRes", screenRes.toString());
		Log.v("pictureRes", pictureRes.toString());
		Log.v("scaledRes", scaledRes.toString());
		// Landscape captures are rotated into portrait while cropping
		if (bitmap.getWidth() > bitmap.getHeight()) {
			// The selection is in portrait coordinates, so x/y and width/height are swapped on the
			// landscape source before rotating it upright.
			matrix.preRotate(90f);
			b = Bitmap.createBitmap(bitmap, posY, posX, height, width, matrix,
					true);
		} else {
			b = Bitmap.createBitmap(bitmap, posX, posY, width, height);
		}
		return b;
	}
}
