/*
 * Draws the camera screen's frame. On the first draw it builds an offscreen bitmap the size of the
 * view, holding a stretched background with a window cut out of it by a mask drawn in DST_OUT mode
 * and a border drawn over that window. Every draw then copies this bitmap to the screen. The
 * window's position and size are stored in the public selection fields, which hold values only
 * after the first onDraw. A non-null tag adds a black fill and adds getStatusBarHeight to the
 * height used for the layout.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class CameraOverlayView extends View {

	Activity context;

	/**
	 * In edit mode the context is not stored, so getStatusBarHeight cannot run there; outside it
	 * the context must be an Activity.
	 */
	public CameraOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
		this.context = (Activity) context;

	}

	Paint p;
	Bitmap bitmap;
	Canvas canvas;

	public int selectionPosX;
	public int selectionPosY;

	public int selectionWidth;
	public int selectionHeight;

	@SuppressLint("NewApi")
	protected void onDraw(Canvas c) {
		if(!isInEditMode()){

		Object tag = getTag();
		

		if (tag != null) {

			c.drawColor(Color.BLACK);}

		// Built only while bitmap is null and nothing here sets it back, so the frame keeps the
		// view size of its first draw.
		if (bitmap == null) {
			p = new Paint();
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);

			Bitmap bg = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.camera_background);
			Bitmap border = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.camera_border);

			
			
			Bitmap mask = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.mask);
			
			
			
			
			int ow = this.getWidth();
			int oh = this.getHeight();
			if (tag != null) {
				oh += this.getStatusBarHeight();
			}

			float maskRatio = 1.58f;

			float bgRatio = 1f * getHeight() / (1f * ow);

			int aw0, ah0;

			if (bgRatio > maskRatio) {
				aw0 = ow;
				ah0 = (int) (maskRatio * aw0);
			} else {
				ah0 = oh;
				aw0 = (int) (ah0 / maskRatio);

			}

			// The window starts at 90% of the width and 80% of the height. The spare width is
			// split evenly, and a third of the spare height goes above the window. For a 1000×1500
			// view this gives aw 900, ah 1200, decX 50 and decY 100.
			float widthRatio = 0.9f;
			float heightRatio = 0.8f;

			float aw = ow * widthRatio;
			float ah = oh * heightRatio;

			
			
			float decY = oh * ((1f - heightRatio) / 3f);
			float decX = ow * ((1f - widthRatio) / 2f);

			Log.v("Pos", "" + decX + " " + decY);

			maskRatio = 1.58f;
			float scaledRatio = ah / aw;

			// The window is then trimmed to a height/width of 1.58. In the example 1200/900 ≈
			// 1.33, so the width shrinks to 1200/1.58 ≈ 759.5 and decX grows by about 70.2 to
			// 120.2. If the window is too tall, a third of the trimmed height goes above it.
			if (scaledRatio > maskRatio) {
				Log.v("Resize", "Too much height");
				float ah1 = aw * maskRatio;
				decY += (ah - ah1) / 3f;
				ah = ah1;

			} else {
				Log.v("Resize", "Too much width");
				float aw1 = ah / maskRatio;
				decX += (aw - aw1) / 2f;
				aw = aw1;
			}

			// The background is stretched separately on each axis to fill ow×oh, ignoring its own
			// aspect ratio.
			float scaleBackgroundX = 1f * ow / (1f * bg.getWidth());
			float scaleBackgroundY = 1f * oh / (1f * bg.getHeight());

			canvas.save();
			canvas.scale(scaleBackgroundX, scaleBackgroundY);
			canvas.drawBitmap(bg, 0, 0, p);

			canvas.restore();

			// decX/decY are screen pixels, so inside this scaled canvas they are divided by the
			// scale. selectionPos is then the drawn hole's position.
			float scaleMaskBackgroundX = aw / (1f * mask.getWidth());
			// After either branch above, aw × maskRatio equals ah, so the mask is stretched to
			// exactly aw×ah.
			float scaleMaskBackgroundY = aw * maskRatio / (1f * mask.getHeight());

			canvas.save();
			canvas.scale(scaleMaskBackgroundX, scaleMaskBackgroundY);
			// With DST_OUT, opaque mask pixels erase the background beneath them, opening the
			// window. The xfermode is reset before the border so the border paints normally.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

			canvas.drawBitmap(mask, decX / scaleMaskBackgroundX, decY / scaleMaskBackgroundY,p);

			p.setXfermode(null);

			canvas.drawBitmap(border, decX / scaleMaskBackgroundX, decY / scaleMaskBackgroundY,p);
			
			canvas.restore();

			selectionPosX = (int) decX;
			selectionPosY = (int) decY;

			// These match aw and ah, truncated to whole pixels.
			selectionWidth = (int) (mask.getWidth() * scaleMaskBackgroundX);
			selectionHeight = (int) (mask.getHeight() * scaleMaskBackgroundY);

			Log.v("ScaleBackground", "" + scaleMaskBackgroundX + " " + scaleMaskBackgroundY);
			Log.v("Size", selectionWidth + " " + selectionHeight);

			Log.v("Pos", selectionPosX + " " + selectionPosY);

		}

		if (bitmap != null)
			c.drawBitmap(bitmap, 0, 0, p);}
	}

	/**
	 * Returns the content view's top minus the top of the window's visible display frame. It needs
	 * the Activity context, which is not stored in edit mode.
	 */
	public int getStatusBarHeight() {
		Rect rectangle = new Rect();
		Window window = context.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int StatusBarHeight = rectangle.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();
		int TitleBarHeight = contentViewTop - StatusBarHeight;

		return TitleBarHeight;
	}

}
