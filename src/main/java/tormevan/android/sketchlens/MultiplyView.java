/*
 * A View that renders a sketch as if drawn on textured paper. It composites two bitmaps offscreen:
 * the paper (bitmap) and the sketch (drawing). Each onDraw clears two paper-sized buffers, draws
 * the paper into cache, and multiplies the sketch over it, scaled to fit the paper. It then
 * darkens cache onto the paper in realCache and paints realCache onto the screen, scaled to fit
 * the view and centred vertically. generatePicture repeats the darken step at full paper
 * resolution, and getCache draws paper and cache stretched to the view.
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
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MultiplyView extends View
{
	public MultiplyView(Context context) {
		super(context);
		init(context,null);
	}

	public MultiplyView(Context context, Bitmap drawing) {
		super(context);
		init(context,drawing);
	}

	public MultiplyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,null);
	}
	
	
	/**
	 * Multiply darkens the paper wherever the sketch has dark pixels and leaves it unchanged under
	 * white.
	 */
	private	Xfermode mMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
	  
	Paint p;
	Bitmap bitmap;
	Bitmap cache;
	Canvas cacheCanvas;
	/**
	 * cache and realCache are allocated once in init at the size of the paper decoded there. A
	 * paper set later through setBitmap is drawn into buffers of that size.
	 */
	Bitmap realCache;
	Canvas realCanvas;
	Bitmap drawing;
	Bitmap mask;

	public void setBitmap(Bitmap bitmap){
		this.bitmap=bitmap;
		this.invalidate();
	}
	
	public void setDrawing(Bitmap drawing){
		this.drawing=drawing;
		this.invalidate();
	}
	
	Activity activity;
	/**
	 * Uses activity, which init assigns only outside edit mode, so this works only on a view built
	 * with an Activity context.
	 */
	public void setBitmap(int resID){
		this.bitmap=BitmapFactory.decodeResource(activity.getResources(), resID);
		invalidate(0, getHeight()*-1, getWidth(), getHeight());	}

	
	
	
	private void init(Context context, Bitmap drawing) {
		p = new Paint();

		// Outside edit mode the context must be an Activity, or this cast throws
		// ClassCastException.
		if (!isInEditMode())
			activity=(Activity)context;

		this.bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_recycle2);

		if(drawing==null)
			this.drawing=BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_recycle2);
		else
			this.drawing=drawing;

		mask=BitmapFactory.decodeResource(context.getResources(), R.drawable.mask);


		cache= Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		realCache= Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		cacheCanvas=new Canvas(cache);
		realCanvas=new Canvas(realCache);


	}
	
	public Bitmap generatePicture(){
		// Builds from the current cache, so the result shows the sketch as of the last onDraw.
		Bitmap b= Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(b);
		Paint p=new Paint();
		
		c.drawBitmap(bitmap, 0, 0, p);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		c.drawBitmap(cache,0,0, p);
		return b;
	}
	
	@SuppressLint("NewApi") 
	protected void onDraw(Canvas canvas) 
	{ 
		Log.v("ONDRAW","width =>"+getWidth());
		Log.v("ONDRAW","height =>"+getHeight());

		// The buffers persist between frames. Without clearing them, the multiply and darken steps
		// would blend onto the previous frame's pixels.
		realCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		float finalScale=0;


		if (!isInEditMode())
		{
			if(bitmap!=null){
				p.setXfermode(null);

				// Example: a 1080x1920 view and a 1000x1500 paper give scales of 1.08 and 1.28.
				// The smaller, 1.08, makes the whole paper fit.
				float ScaleX = (float) getWidth() / bitmap.getWidth();
				float ScaleY = (float) getHeight() / bitmap.getHeight();
				//the image will be scaled proportionately, no skewing 
				finalScale=Math.min(ScaleX, ScaleY);


				cacheCanvas.save();
				cacheCanvas.drawBitmap(bitmap, 0, 0, p);
				cacheCanvas.restore();
			}
			
			if(drawing!=null){
				p.setXfermode(mMode); 

				// Fits the sketch inside the paper, anchored at the top-left corner. Example: a
				// 1000x1500 paper and a 500x500 sketch give scales of 2 and 3. The sketch is drawn
				// at 2x and fills the top 1000x1000.
				float aScaleX = (float) bitmap.getWidth() / drawing.getWidth();
				float aScaleY = (float) bitmap.getHeight() / drawing.getHeight();
				//the image will be scaled proportionately, no skewing
				float finalAScale=Math.min(aScaleX, aScaleY);
				
				cacheCanvas.save();

				cacheCanvas.scale(finalAScale, finalAScale);

				cacheCanvas.drawBitmap(drawing, 0, 0, p);
				cacheCanvas.restore();


				p.setXfermode(null); 
			}

			// The unused vertical space. With the numbers above, 1920 - 1500*1.08 = 300.
			float diff = getHeight() - (bitmap.getHeight() * finalScale);


			// Darken keeps the smaller value per channel. The paper texture therefore survives
			// wherever the multiplied cache is not darker.
			realCanvas.drawBitmap(bitmap, 0, 0, p);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
			realCanvas.drawBitmap(cache,0,0, p);
			p.setXfermode(null);

			if(canvas!=null){
				canvas.save();
				canvas.scale(finalScale, finalScale);
				// The y offset is divided by finalScale because the canvas is already scaled.
				// Example: 300*0.5/1.08 gives 138 paper pixels, which centres the image.
				canvas.drawBitmap(realCache,0,(int)(diff*0.5/finalScale),p);	
				canvas.restore();		
			}
		}
	}

	/**
	 * Unlike onDraw, this stretches each axis independently to the view size and draws cache
	 * without darken mode.
	 */
	public void getCache(Canvas canvas){
		canvas.save();
		float ScaleX = (float) getWidth() / bitmap.getWidth();
		float ScaleY = (float) getHeight() / bitmap.getHeight();

		canvas.scale(ScaleX, ScaleY);
		canvas.drawBitmap(bitmap, 0, 0, p);
		canvas.drawBitmap(cache, 0, 0, p);
		canvas.restore();
	}
}
