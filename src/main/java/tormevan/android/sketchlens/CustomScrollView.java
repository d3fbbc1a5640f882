/*
 * Scrolls horizontally between pages of equal width and snaps to one page at a time. Page width is
 * 270 dp scaled by the activity's density. The first layout sets MAX from PaperStorage's count and
 * sizes the first and last spacers so a page can sit centered. A release without a fling snaps
 * back to currentSelected, while a fling steps one page in the direction moved, clamps to 0..MAX
 * and reports the page to editManager.
 */
package tormevan.android.sketchlens;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

public class CustomScrollView extends HorizontalScrollView { 
   
	int childSize;
	public RotableImageView selectedPaper;


	public void update(int childSize) {
		this.childSize = childSize;
	}


	public int currentSelected = 0;
	// Highest selectable index, shared by all instances
	private static int MAX = 2;
	
	
	
	boolean flinged = false;



	MainActivity activity;
   
    public CustomScrollView(final Context context, AttributeSet attrs) { 
        super(context, attrs); 
        if(!this.isInEditMode()){
        	SetBox.Globalindex = 0;
        	activity = (MainActivity)context;
        	// Size the side spacers once the layout is known
        	getViewTreeObserver().addOnGlobalLayoutListener(
            		new ViewTreeObserver.OnGlobalLayoutListener() {

        				@Override
        				public void onGlobalLayout() {

        					MainActivity a = (MainActivity)context;
        					
        					// With density 2, each page is 540 px wide.
        					childSize = (int)(270 * a.density);
        					
        					CustomScrollView.MAX = PaperStorage.getCount() - 1;
        					
        					// We put the margin
                			int margin = (CustomScrollView.this.getWidth() - childSize) / 2;
                			
                			View first = CustomScrollView.this.findViewById(R.id.first);
                			View last = CustomScrollView.this.findViewById(R.id.last);
                			

                			Log.v("CustomScrollView", "=>" + CustomScrollView.this.getWidth()); 
                			Log.v("CustomScrollView", "=>" + childSize); 
                			Log.v("CustomScrollView", "=>" + margin); 
                			
                			// With a 1080 px view and 540 px pages, each spacer is 270 px, which
                			// centers the first and last pages.
                			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) first.getLayoutParams();
                			params.width = margin;
                			first.setLayoutParams(params);
                			
                			RelativeLayout.LayoutParams paramsLast = (RelativeLayout.LayoutParams) last.getLayoutParams();
                			paramsLast.width = margin;
                			last.setLayoutParams(paramsLast);
                			
        					// Removing the listener makes this sizing run on the first layout
        					// only.
        					CustomScrollView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        				}
        			});
        }
    } 
   
    @Override
    public boolean onTouchEvent(MotionEvent ev) { 
    	
    	// We want to do something only when the user release the finger
    	boolean result = super.onTouchEvent(ev);
    	// fling is called from within super.onTouchEvent on a fast release, so flinged is already
    	// set when ACTION_UP is checked here, and a fling skips the snap-back.
    	if(ev.getAction() == MotionEvent.ACTION_DOWN){
    		flinged = false;
    	}
    	else if(ev.getAction() == MotionEvent.ACTION_UP && !flinged){

    		moveToCurrent();
    	}else if(ev.getAction() == MotionEvent.ACTION_UP && flinged){
    		flinged = false;
    	}
    	return result;
    } 
   
    
    private void moveToCurrent() {
    	
    	Log.v("Move", "current");
    	super.smoothScrollTo(currentSelected * childSize, 0); 
		
	}

	public void moveToIndex(int selectedIndex) {
	    	
	    	// Leaves currentSelected unchanged.
	    	super.smoothScrollTo(childSize * selectedIndex, 0); 
			
	}



	private void moveToClosestChild(int left) { 
    	
    	// Step one child in the direction the scroll position moved from the current child
    	if(left > currentSelected * childSize){
    		// With 540 px pages and currentSelected 1, a position of 600 moves to page 2 and 500
    		// moves to page 0; a position exactly on the page also moves back.
    		currentSelected++;
    	}
    	else{
    		currentSelected--;
    	}
    	
    	if(currentSelected < 0)
    		currentSelected = 0;
    	
    	// Clamping keeps the page within 0..MAX at both ends.
    	if(currentSelected > MAX)
    		currentSelected = MAX;
    	
    	activity.editManager.horizontalScroll(currentSelected);
    	super.smoothScrollTo(currentSelected * childSize, 0); 
    } 

	
    @Override 
    public void onScrollChanged(int l, int t, int oldl, int oldt) { 
        super.onScrollChanged(l, t, oldl, oldt); 
        // Calls SetBox.unpress on every scroll step.
        SetBox.unpress();
        Log.v("SCROLL", String.format("%d %d %d %d", l, t, oldl, oldt));
        
    } 
   
    @Override
    public void fling(int velocityX) { 
    	
    	// If it was a fling, we want to smooth scroll a little differently
    	Log.v("FLING", "FLING");
    	flinged = true;
    	// The fling velocity is not used and super.fling is not called, so the view only makes the
    	// one-page smooth scroll.
    	moveToClosestChild(this.getScrollX());
    } 
}
