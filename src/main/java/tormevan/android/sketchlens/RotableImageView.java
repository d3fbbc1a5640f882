/*
 * Draws one paper thumbnail as a card that is tilted by a fixed angle and lifted upward when
 * pressed or selected. select and unselect run 250 ms animations that move translatePosition
 * between 14 and 70 pixels and redraw on every frame. onDraw applies scale, offset, rotation and
 * that lift before drawing. When the select animation ends, the view's tag is passed to the
 * activity's edit manager.
 */
package tormevan.android.sketchlens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class RotableImageView extends ImageView {

	Drawable drawable;
	/**
	 * Full lift in pixels. A press alone lifts the card by a fifth of this, 14 px.
	 */
	private int SHIFT = 70;
	private int translatePosition = 0;
	public boolean isSelected = false;
	public int angle;
	boolean pressed = false;
	static Drawable pressState;
	MainActivity activity;
	public RotableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode())
			activity = MainActivity.instance;
	
		getContext().obtainStyledAttributes(attrs, R.styleable.rotableImage).recycle();			
		
		// The layout tag must be a decimal string giving the angle in degrees, or parseInt throws.
		// SetBox later replaces the tag with the big-image reference.
		angle = Integer.parseInt((String) getTag());
	}
	
	public void setAngle(int angle) {
		this.angle = angle;
		invalidate();
	}

	public void select(final Object resID) {
		Log.v("Paper", "Select");
		
		Animation anim = new Animation() {
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Runs from 0.2 × 70 = 14 at the start, the lift a pressed card already shows, up
				// to 70, so the card does not jump back first.
				translatePosition = (int) ((SHIFT ) * (0.8f* interpolatedTime + .2f)) ;
				invalidate();
			}
		};
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}	
			public void onAnimationRepeat(Animation animation) {}			
			public void onAnimationEnd(Animation animation) {
				activity.editManager.changeCard(resID);
			}
		});
		
		anim.setDuration(250);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setFillAfter(true);
		
		this.startAnimation(anim);
		
		// Set straight away rather than when the animation ends.
		isSelected = true;
	}
	

	public void unselect() {
		
		Log.v("Paper", "Unselect");		

		Animation anim = new Animation() {			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				translatePosition = (int) (SHIFT - SHIFT * interpolatedTime);
				
				invalidate();
			}
		};
		
		anim.setDuration(250);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setFillAfter(true);
		
		this.startAnimation(anim);
		
		isSelected = false;
	}

	public void setPressed(boolean b) {
		Log.v("Paper", "SetPressed : " + b);		
		pressed = b;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawable  = getDrawable();
		
		canvas.save();
		canvas.scale(.8f,.8f);
		int heightForOperation = (int) (getHeight() * .4f);
		int widthForOperation = (int) (getWidth()  *.26f);		
		
		canvas.translate(widthForOperation/2, heightForOperation);
		// The pivot is 1.8 view-heights down, below the view, so cards with different angles fan
		// out around one shared point.
		canvas.rotate(angle, getWidth()/2, (int) (1.8 * getHeight()));
		if(pressed && translatePosition == 0)
			canvas.translate(0, -1 * SHIFT * .2f);
		else
			canvas.translate(0, -1 * translatePosition);
				
		super.onDraw(canvas);	
		if(pressed) {
			// The press overlay is drawn by swapping in the press-state image and drawing a second
			// time. The drawable saved at the top is put back afterwards.
			setImageResource(R.drawable.paper_mini_pressstate);
			super.onDraw(canvas);
		}
		
		canvas.restore();
		
		setImageDrawable(drawable);
	}
}
