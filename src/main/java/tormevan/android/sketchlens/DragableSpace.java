/*
 * Lays out its children side by side as horizontal screens and animates between them with a
 * FastScroller. snapToScreen and setToScreen set mCurrentScreen and start a scroll. computeScroll
 * then reads each position from the scroller, applies it with scrollTo and copies it into
 * mScrollX, and postInvalidate keeps that going frame by frame. The first measure outside edit
 * mode jumps straight to screen 1's offset. A finished scroll that leaves screen 1 current is
 * reported to the owning MainActivity through browseManager.endAnimRight.
 */
package tormevan.android.sketchlens;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Horizontal pager for up to four children, since the per-child arrays in onLayout and onMeasure
 * hold four entries. Child 0 is MARGIN_EDGE narrower than the view. Child i starts at
 * i*getWidth()-MARGIN_EDGE, so screen 0 still shows a MARGIN_EDGE strip of the next child.
 */
public class DragableSpace extends ViewGroup {
	private static final String LOG_TAG = "DragableSpace";
	/**
	 * Starts as 90; the attribute constructor multiplies it by display density, so at density 2.0
	 * it becomes 180 px. The Context-only constructor leaves it at 90.
	 */
	int MARGIN_EDGE=90;
	/**
	 * Copy of the horizontal scroll offset that snapToScreen and snapToDestination use as their
	 * start point, so each scrollTo in this class also writes it.
	 */
	private int mScrollX = 0;
	private int mCurrentScreen = 1;
	private static final int SNAP_VELOCITY = 1000;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private FastScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private int mTouchSlop = 0;
	private MainActivity activity;
	
	public DragableSpace(Context context) {
		super(context);

		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
	}
	
	public DragableSpace(Context context, AttributeSet attrs) {
		super(context, attrs);

		mScroller = new FastScroller(context);
		if(!this.isInEditMode()){
			// The attribute constructor requires its Context to be a MainActivity, because
			// computeScroll later calls into that activity.
			activity=(MainActivity)context;
			mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
			
			DisplayMetrics dm = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		    float density = dm.density;
		    MARGIN_EDGE=(int) (MARGIN_EDGE*density);
			
			mCurrentScreen=0;	
		}
		
	}
	
	private void snapToDestination() {
		Log.v("SNAP","DEST");
		 
		int screenWidth = getWidth();
		int whichScreen;
		
		// Picks the screen from the viewport's centre, with each switch 200 px before a screen
		// boundary. Width 1080 and mScrollX 990 give ref 1530: that is not below 880 but is below
		// 1960, so screen 1.
		int ref = mScrollX+screenWidth/2;
		
		if(ref<getWidth()-200){
			whichScreen=0;
		}
		else{
			if(ref<getWidth()*2-200){
				whichScreen=1;
			}else{
				whichScreen=2;
			}
		}
		
		Log.i(LOG_TAG,"from des");
		snapToScreen(whichScreen);
		
		
	}

	public void snapToScreen(int whichScreen) {
		Log.i(LOG_TAG,"snap To Screen "+whichScreen);
		 
		mCurrentScreen = whichScreen;
		final int newX = whichScreen * getWidth();
		final int delta = newX - mScrollX;
		// Screen 0 targets offset 0 and every other screen targets
		// whichScreen*getWidth()-MARGIN_EDGE, matching onLayout. With width 1080 and margin 180,
		// screen 2 targets 1980. The scroll runs 300 ms from mScrollX.
		if(whichScreen==0){
			final int newXbis = 0;
			final int deltaBis = newXbis - mScrollX;
			mScroller.startScroll(mScrollX, 0, deltaBis, 0, 300);
		}else{
			final int newXbis = whichScreen*getWidth()-MARGIN_EDGE;
			final int deltaBis = newXbis - mScrollX;
			mScroller.startScroll(mScrollX, 0, deltaBis, 0, 300);
		}
		
		invalidate();
	}
	
	public void setToScreen(int whichScreen) {
		Log.i(LOG_TAG,"set To Screen "+whichScreen);
		
		mCurrentScreen = whichScreen;
		int newX = whichScreen * getWidth();
		if(whichScreen==0){
			newX = 0;
		}else{
			newX = newX-MARGIN_EDGE;
		}
		// A zero-distance scroll that starts at the target, so the next computeScroll jumps there
		// instead of animating.
		mScroller.startScroll(newX, 0, 0, 0, 10);
		invalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Indexed by child position; entry i is child i's left edge and width.
		int[] children_start={0,getWidth()-MARGIN_EDGE,2*getWidth()-MARGIN_EDGE,3*getWidth()-MARGIN_EDGE};
		int[] children_width={getWidth()-MARGIN_EDGE,getWidth(),getWidth(),getWidth()};
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(children_start[i], 0, children_start[i]+children_width[i], child.getMeasuredHeight());				
			}
		}		
	}

	boolean measured= false;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int childCount = getChildCount();


		// Every child is measured EXACTLY to this view's size from super.onMeasure, except child
		// 0, which is MARGIN_EDGE narrower.
		int mheight=MeasureSpec.makeMeasureSpec(getMeasuredHeight(),MeasureSpec.EXACTLY);
		int mwidth0=MeasureSpec.makeMeasureSpec(getMeasuredWidth()-MARGIN_EDGE,MeasureSpec.EXACTLY);
		int mwidth1=MeasureSpec.makeMeasureSpec(getMeasuredWidth(),MeasureSpec.EXACTLY);
		int[] children_measured_size={mwidth0,mwidth1,mwidth1,mwidth1};
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			child.measure(children_measured_size[i], mheight);
		}

		Log.i(LOG_TAG,"moving to screen "+mCurrentScreen);
		// The measured flag lets the jump to width-MARGIN_EDGE (screen 1's offset) happen only
		// once, so later measure passes keep the current position.
		if(!measured&&!this.isInEditMode()){
			scrollTo((width - MARGIN_EDGE), 0);
			mScrollX=(width - MARGIN_EDGE);
			measured = true;
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
			scrollTo(mScrollX, 0);
			postInvalidate();
			// endAnimRight fires only when the scroller reports finished while screen 1 is
			// current.
			if ((mScroller.isFinished())&&(mCurrentScreen==1)){
				activity.browseManager.endAnimRight();
			}
		}
	}

}
