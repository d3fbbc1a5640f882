/*
 * An ImageView card in the browse stack that moves by changing its own translation from a
 * Scroller: startFling throws it away, and scrollBack brings it in with a 400 ms scroll.
 * computeScroll, which the framework calls while drawing, applies each scroller position and calls
 * invalidate to get the next frame. The scroll flag tells computeScroll which motion is running.
 * In a fling, once the card is more than its own width or height away, the parent BrowseView is
 * asked to reorder and the fling stops. In a scroll-back of the last card, the parent is told when
 * it ends. modifyBitmap and restoreBitmap keep one previous card so the shown picture can be put
 * back.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;

public class BrowseItem extends ImageView {

	BrowseView parent;
	boolean isAnimated = false;
	boolean finished = false;
	/**
	 * True while a scroll-back runs and false during a fling; computeScroll branches on it.
	 */
	public boolean scroll = false;
	
	Scroller scroller;
	/**
	 * Set by setLast and cleared by computeScroll when this card's scroll-back ends, so
	 * endBackToTopAnim fires once per setLast.
	 */
	boolean isLast = false;
	CardAdapter.CardPicture currentCard = null;
	/**
	 * Picture shown before the latest modifyBitmap, kept for restoreBitmap; only one level is
	 * remembered.
	 */
	CardAdapter.CardPicture oldCard = null;
	Context context;

	public BrowseItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		scroller = new Scroller(context, new DecelerateInterpolator());
	}
	

	
	/**
	 * Left empty, so postInvalidate on this view requests no redraw; the animation code calls
	 * invalidate instead.
	 */
	@Override
	public void postInvalidate() {
	}
	
	
	public void startFling(int startX, int startY, int velocityX,
			int velocityY, int minX, int maxX, int minY, int maxY)  {

		// Clearing scroll makes computeScroll apply the off-screen test; invalidate starts the
		// computeScroll loop.
		isAnimated = true;
		this.scroll = false;

		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
				maxY);

		invalidate();
	}
	
	@SuppressLint("NewApi")
	public void scrollBack(int startX, int startY, int endX, int endY){
		
		// Negative start coordinates are codes chosen by startX, putting the card one pixel inside
		// a corner offset. On a 300×400 view, -1 gives (299, 399), -2 gives (-299, -399), -3 gives
		// (-299, 399) and -4 gives (299, -399). Other negative pairs are used as passed.
		if (startX <0 && startY <0){
			//Special scrollback for sucking animation 
			Log.v("SPECIAL","SCROLLBACK");
			int ix = getWidth() - 1;
			int iy = getHeight() - 1;
			if (startX*-1 == 1){
				startX = ix;
				startY = iy;
			} else if (startX*-1 == 2){
				startX = -ix;
				startY = -iy;
			} else if (startX*-1 == 3){
				startX = -ix;
				startY = iy;
			} else if (startX*-1 == 4){
				startX = ix;
				startY = -iy;
			}
		} else {
			Log.v("START X", "" + startX);
			Log.v("START X", "" + startY);
			
			Log.v("SCROLLBACK X", "" + scroller.getCurrX());
			Log.v("SCROLLBACK Y", "" + scroller.getCurrY());
			
			// A zero coordinate takes the scroller's current position. Each coordinate then moves
			// 100 px toward zero, or past it: 250 becomes 150, -250 becomes -150, 50 becomes -50
			// and 0 becomes 100.
			if (startX == 0)
				startX = scroller.getCurrX();
			if (startY == 0)
				startY = scroller.getCurrY();
	
			if (startX > 0)
				startX -= 100;
			else
				startX += 100;
			if (startY > 0)
				startY -= 100;
			else
				startY += 100;
		}
		
		scroll = true;
		Log.v("SCROLLBACK",String.format("%d %d %d %d", startX, startY, endX-startX,
				endY - startY));



		
		MainActivity.playSound(MainActivity.SOUND_PAPER);
		
		// Setting the translation now shows the card at the start point at once, before the first
		// computeScroll.
		setTranslationX(startX);
		setTranslationY(startY);
		clearAnimation();
		bringToFront();
		
		// Outside init mode, the last card is given the adapter's first card before it comes back.
		if (isLast && !CardAdapter.initMode){
			modifyBitmap(CardAdapter.getCardAt(context, 0));
		}
		
		scroller.startScroll(startX, startY, endX - startX,
				endY - startY, 400);
		
		invalidate();
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		Log.v("BrowsingItem", "layout");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	
	@Override
	public void clearAnimation() {
		Log.v("CLEAR", "ANIMATION");
		super.clearAnimation();
	}


	@SuppressLint("NewApi")
	@Override
	public void computeScroll() {

		// This runs on every call, before the edit-mode check, so an invisible card becomes
		// visible on its next draw.
		if (getVisibility() == INVISIBLE)
			setVisibility(VISIBLE);

		if (isInEditMode())// Not need to animate in preview mode
			return;

		if (scroller.computeScrollOffset()) {
			setTranslationX(scroller.getCurrX());// Needs API 11
			setTranslationY(scroller.getCurrY());

			// The parent must be a BrowseView or this cast throws.
			parent = (BrowseView) getParent();

			if (scroll == false) {
				// Example for a 300 px wide card: currX 301 or -301 ends the fling. Returning
				// before invalidate stops the frame loop.
				if (scroller.getCurrX() > getWidth()
						|| scroller.getCurrX() < getWidth() * -1
						|| scroller.getCurrY() > getHeight()
						|| scroller.getCurrY() < getHeight() * -1) {
					parent.updateOrder(this);
					scroller.forceFinished(true);

					return;
				}
			} else {

				// computeScrollOffset still returns true on the frame that finishes the scroll, so
				// isFinished can be true here.
				if (scroller.isFinished() & isLast) {
					isLast = false;
					parent.endBackToTopAnim();
				}

			}

			invalidate();
		}
	
	}

	public void setLast() {
		isLast = true;
	}

	/**
	 * A null card keeps the current picture and currentCard but drops oldCard, so a later
	 * restoreBitmap changes nothing.
	 */
	public void modifyBitmap(CardAdapter.CardPicture card) {
		if (card != null){
			Log.v("MODIFY","BITMAP "+card.path);
			this.oldCard = currentCard;
			this.currentCard = card;
			this.setImageBitmap(card.bitmap);
		}
		else{
			this.oldCard =null;
		}
	}

	/**
	 * Puts back the picture from before the last modifyBitmap, then forgets it; a second call does
	 * nothing.
	 */
	public void restoreBitmap() {
		Log.v("RESTORE","BITMAP");
		if (oldCard != null){
			currentCard = oldCard;
			this.setImageBitmap(currentCard.bitmap);
		}
		oldCard = null;
	}
	
	public void eraseOldCard(){
		this.oldCard = null;
	}
	
	
	

}
