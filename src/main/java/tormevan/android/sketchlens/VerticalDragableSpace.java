/*
 * Stacks two children vertically, each one view-size tall, and scrolls between showing the first
 * and revealing the top edge of the second. snapToScreen animates the offset over 300 ms and
 * setToScreen jumps to it. Both record mCurrentScreen, which SetBox reads to decide where to snap.
 * computeScroll copies the FastScroller's position into mScrollY and the view scroll on each frame
 * until the scroller stops.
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

public class VerticalDragableSpace extends ViewGroup {

    private static final String LOG_TAG = "VerticalDragableSpace";

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private static final int SNAP_VELOCITY = 1000;

    /**
     * Offset in dp for the second screen, turned into pixels in the constructor. At density 2 this
     * is 200 px.
     */
    int MARGIN_EDGE = 100;

    /**
     * Kept separately from the view's own scroll value and used as the start point of every
     * scroll.
     */
    private int mScrollY = 0;
    int mCurrentScreen = 0 ;

    private int mTouchState = TOUCH_STATE_REST;
    private int mTouchSlop = 0;
    private float mLastMotionX;
    boolean measured = false;
    private VelocityTracker mVelocityTracker;
    private FastScroller mScroller;

    private MainActivity activity; 
    

    public VerticalDragableSpace(Context context) {
        super(context);
        mScroller = new FastScroller(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public VerticalDragableSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new FastScroller(context);
    
        if(!isInEditMode()) {
        	
        	activity = (MainActivity)context;
	        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    	DisplayMetrics dm = new DisplayMetrics();
	    	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    	float density = dm.density; 
	    	
	    	MARGIN_EDGE *= density;
	    	mCurrentScreen = 0;
        }
    }

    public void snapToScreen(int whichScreen) {
    	Log.i(LOG_TAG, "snap To Screen " + whichScreen);
        mCurrentScreen = whichScreen;
        // Screen 1 is not scrolled a full height. Any screen other than 0 scrolls only to
        // MARGIN_EDGE pixels, which shows just the top of the second child.
        final int newY = whichScreen * getHeight();
        final int delta = newY - mScrollY;		
        if(whichScreen == 0) {
        	final int newY1 = 0;
       	 	final int delta1 = newY1 - mScrollY;
       		mScroller.startScroll(0, mScrollY, 0, delta1, 300);		
        }
        else  {
        	final int newY1 = MARGIN_EDGE;
       	 	final int delta1 = newY1 - mScrollY;
       	 	mScroller.startScroll(0, mScrollY, 0, delta1, 300);
        }
        
        invalidate();
    }
    
    public void setToScreen(int whichScreen) {
        Log.i(LOG_TAG, "set To Screen " + whichScreen);
      
        mCurrentScreen = whichScreen;
        final int screenY = whichScreen * getHeight();
       
        int newY = 0;
    	if(whichScreen == 0) 
        	newY = 0;
        else 
        	newY = MARGIN_EDGE;
       
        
        // A zero-length scroll starting at newY makes the next computeScroll jump straight there
        // instead of animating.
        mScroller.startScroll(0, newY, 0, 0, 10);      
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    	int hIncrement[] = new int[2]; 
    	hIncrement[1] = getHeight();
    	
    	int height[] = {getHeight(), getHeight()}; 
        final int count = getChildCount();

	        for (int i = 0; i < count; i++) 
	        {
	            final View child = getChildAt(i);
	            if (child.getVisibility() != View.GONE) 
	            {               
	                
		            // Child 0 is placed at y = 0 and child 1 at one view-height, directly below
		            // the visible area.
		            final int hIncrement1 = hIncrement[i];
	                child.layout(0, hIncrement1, child.getMeasuredWidth(), hIncrement1 + child.getMeasuredHeight());
	            }
	        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    	int count = getChildCount(); 
    	
    	// Each child is measured exactly at this view's own size, so either one fills a screen.
    	int mwidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
    	int mheight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(),MeasureSpec.EXACTLY);
    	
    	for (int i = 0; i < count; i++)  {
    		View view = getChildAt(i);
    		view.measure(mwidth, mheight );
    	}
    	
    	Log.i(LOG_TAG,"moving to screen "+mCurrentScreen);
    }
 

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mScrollY = mScroller.getCurrY();
            scrollTo(0, mScrollY);
            // Asks for another frame so computeScroll keeps running until the scroller reports it
            // is finished.
            postInvalidate();
        }
    }
}
