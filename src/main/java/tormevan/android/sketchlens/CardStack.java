/*
 * Drives the BrowseItem views inside a BrowseView as a circular stack of cards filled from
 * CardAdapter. children holds the items with the top card at the highest index. childIndex and
 * child mark the current top, and nextChild marks the card beneath it; each fling or selectNext
 * moves down one, wrapping to the end. previous remembers up to three flung items so backToTop can
 * animate them back, and resetTopIndex records where restoreCards puts the top again. Items beyond
 * what the adapter can fill are hidden in unused, and addCard either brings one back or reuses a
 * flung item for a new picture.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

@SuppressLint("NewApi")
public class CardStack{
	

	int numberCards = 3;
	Activity context;
	int resetTopIndex;
	
	Vector<BrowseItem> children;
	Vector<BrowseItem> unused;
	int childIndex = 0;
	BrowseItem child;
	
	BrowseItem nextChild;
	View menu;
	BrowseView parent;
	LinkedList<BrowseItem> previous = new LinkedList<BrowseItem>();


	public CardStack(Activity context, BrowseView parent){
		
		this.context = context;
		// The number of adapter paths, placeholder included, caps how many items are filled.
		this.numberCards = CardAdapter.getCount();
		this.parent = parent;
		children = new Vector<BrowseItem>();
		unused = new Vector<BrowseItem>();
		
		
		boolean canInsert = true;
		for(int i = 0; i < parent.getChildCount(); i++)
		{
		    View v = parent.getChildAt(i);
		    if(v.getClass().equals(BrowseItem.class))
		    {
		    	// An item is parked in unused once the deck holds numberCards items (outside intro
		    	// mode), or after the first item when avoidIntro is set.
		    	if(children.size() >= numberCards && !CardAdapter.initMode || !canInsert)
				{
		    		Log.v("REMOVE", "UNUSED");
		    		BrowseItem elem = (BrowseItem)v;
					unused.addElement(elem);
					elem.setVisibility(View.INVISIBLE);
				}else{
					Log.v("ADD", "CHILD");
					BrowseItem elem = (BrowseItem)v;
					elem.modifyBitmap(CardAdapter.getCard(context));
					// Inserting at the front reverses the view order. With items A, B, C in the
					// parent, children becomes C, B, A, so A, which got the first card, sits at
					// the top index.
					children.add(0, elem);
					elem.setTranslationX(4000);
					if(CardAdapter.avoidIntro)
						canInsert = false;
				}
		    }
		    else
		    {
		    	// Any view that is not a BrowseItem is taken as the menu. The last such view wins,
		    	// and at least one must exist for the setTag at the end.
		    	menu = v;
		    }
		}   
		
		Log.v("CHILDREN SIZE", "=> " + children.size()); 
		
		for(int i = 0; i < children.size(); i++){
			children.get(i).setTag(i);
			previous .add(children.get(i));
			
		}
		
		childIndex = children.size() - 1;
		resetTopIndex = childIndex;
		if(childIndex > 0)
			this.child = children.elementAt(childIndex);
		
		
		menu.setTag(0);
		
	}

	public void showAll(){
		
		for(int i = 0; i < children.size(); i++){
			children.elementAt(i).setVisibility(View.VISIBLE);
		}
		
	}
	
	public void translateCurrent(float dx, float dy){
		child.setTranslationX(child.getTranslationX() + dx);
		child.setTranslationY(child.getTranslationY() + dy);
	}

	public void printPrevious(){
		
		Iterator<BrowseItem> i = previous.iterator();
		while(i.hasNext()){
			BrowseItem item = i.next();
			String current = item.currentCard.path;
			String old = "";
			if(item.oldCard != null)
				old = item.oldCard.path;
			Log.v("PREVIOUS", "current => " + current); 
			Log.v("PREVIOUS", "old => " + old); 

		}
		
	}
	
	public void startFlingCurrent(int velocityX, int velocityY, int minX,
			int maxX, int minY, int maxY) {
	
		child.startFling((int)child.getTranslationX(), (int)child.getTranslationY(), velocityX, velocityY, minX, maxX, minY, maxY);
		
		
		Log.v("CHILDREN", "SIZE = " + children.size());
		Log.v("CHILDREN", "COUNT = " + CardAdapter.getCount());

		// The flung item goes to the front of previous, which is trimmed to the three latest.
		previous.addFirst(child);
		
		if(previous.size() > 3)
			previous.removeLast();
		
		
		Log.v("FLING","INDEX " + childIndex); 
		// Moves down one card, wrapping: with three children, index 0 becomes 2.
		childIndex--;
		if(children.size() == 1){
			child = null;
		}else if(childIndex >= 0){
			child = children.elementAt(childIndex);
		}else{
			childIndex = children.size() - 1;
			child = children.elementAt(childIndex);
		}

		
		int nextIndex = childIndex - 1;
		if(nextIndex < 0)
			nextIndex = children.size() - 1;
		
		if(children.size() == 1){
			nextChild = null;
		}else{
			nextChild = children.elementAt(nextIndex);
		}
		// Reaching an item already marked finished means the deck went all the way round; its
		// index is saved for restoreCards and child is cleared.
		if(child != null && child.finished){
			resetTopIndex = childIndex;
			child = null;
		}
	}
	
	
	public void backToTop(boolean init){
		
		if(previous.size() == 0 && init == false)
			return;
		
		Handler h = new Handler();
		int index = 0;
		Iterator<BrowseItem> i = previous.iterator();
		
		BrowseItem l = null;
		Log.v("BACKTOTOP", "=> " + previous.size()); 
		final boolean finalInit = init;
		while(i.hasNext()){
			final BrowseItem item = i.next();
			// Every item except the oldest calls restoreBitmap; the oldest is handled by setLast
			// below.
			if(i.hasNext())
				item.restoreBitmap();
			Log.v("ANIMTOBACK", "=> " + item.getTag()); 
			l = item;
			final int ind = index + 1;
			// Returns are staggered 150 ms apart, most recent first: 0, 150 and 300 ms for three
			// items. With init set, the items also get -1, -2 and -3 as their first two scrollBack
			// arguments.
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(finalInit)
						item.scrollBack(-1 * ind, -1 * ind, 0, 0);
					else
						item.scrollBack(0, 0, 0, 0);
				}
			}, index * 150);
			
			
			index ++;
		}
		
		if(l != null){
			l.setLast();
			// The oldest returned item's tag becomes the top index that restoreCards will use.
			resetTopIndex = (Integer) l.getTag();
		}
			
		childIndex = children.size() - 1;
		
		if(childIndex > 0)
			child = children.elementAt(childIndex);
		
		if(childIndex > 0)
			nextChild = children.elementAt(childIndex - 1);
		else
			nextChild = null;
		
		// child is always cleared here; restoreCards picks it again from resetTopIndex.
		child = null;
		
	}
	
	
	
	public void addCard(String path, Bitmap bitmap) {
		
		int resetIndex = 0;
		int adapterIndex = -1;
		BrowseItem item;
		// Intro mode: the deck shrinks to the current item and the one after it. The others go to
		// unused, and the one after is marked finished.
		if(CardAdapter.initMode){
			Log.v("INITMODE", "INITMODE"); 
			BrowseItem next = children.get((childIndex + 1)%children.size());
			item = child;
			
			previous.clear();
			for(int i = 0; i < children.size(); i++){
				BrowseItem elem = children.elementAt(i);
				if(elem != item && elem != next){
					unused.addElement(elem);
					elem.setVisibility(View.INVISIBLE);
				}
			}
			
			next.setVisibility(View.VISIBLE);
			
			children.clear();
			children.addElement(item);
			children.addElement(next);
			previous.add(next);
			
			nextChild = next;
			childIndex = 0;
			
			next.finished = true;
			
		}else if(unused.size() == 0){
			Log.v("NORMAL", "NORMAL"); 
			int nextIndex = children.size() - 1;
			// With every item in use, the item one above the current top is reused and raised to
			// the front; after a fling, that is the item just flung.
			int currentIndex = (childIndex + 1)%children.size();
			item = children.elementAt(currentIndex);
			item.clearAnimation();
			item.bringToFront();
			for(int i = 0; i < children.size(); i++){
				Log.v("INDEX", "=>" + i); 
				Log.v("TAG", "=>" + children.get(i).getTag()); 
			}
			resetIndex = (Integer) item.getTag();
			// The card this item held moves one slot down, to where the adapter cursor points.
			adapterIndex = CardAdapter.index;
			
			Log.v("NEW CHILDINDEX", "=> " + resetIndex); 
			Log.v("OLD CHILDINDEX", "=> " + childIndex); 

		}else{
			Log.v("UNUSED", "UNUSED"); 
			// Otherwise a hidden item is revived with the slot 0 card, put in front of the others
			// but under the overlay, and shifted right by the overlay width less one pixel.
			BrowseItem elem = unused.elementAt(0);
			elem.setVisibility(View.VISIBLE);
			unused.remove(elem);
			children.addElement(elem);
			
			elem.modifyBitmap(CardAdapter.getCardAt(context, 0));
			elem.eraseOldCard();
			elem.bringToFront();
			
			((MainActivity)this.context).browseManager.overlay.bringToFront();
			previous.clear();
			previous.add(elem);
			elem.setTranslationX(((MainActivity)this.context).browseManager.overlay.getWidth() - 1);
			int count = 0;
			// Rebuilds children in view z-order, walking from the top view down and moving each
			// one to the front. The topmost item (the revived one after bringToFront) ends at the
			// last index and is marked finished; the next becomes child and the third becomes
			// nextChild.
			for(int i = parent.getChildCount() - 1; i >= 0; i--)
			{
			    View v = parent.getChildAt(i);
			    if(v.getClass().equals(BrowseItem.class))
			    {
			    	
					BrowseItem e = (BrowseItem)v;
					if(children.contains(e)){
						e.eraseOldCard();
						children.remove(e);
						children.add(0, e);
						if(count == 0){
							e.finished = true;
							e.setTag(children.size() - 1 - count);
						}else if(count == 1)
							child = e;
						else if(count == 2)
							nextChild = e;	
						
						count ++;
						
						
					}
					
					
				}
			}
			item = child;
			// Points childIndex at the item just below the finished one.
			resetIndex = children.size() - 2;
			

		}
 
		// The card and the adapter's cache share this copy rather than the caller's bitmap.
		Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		item.modifyBitmap(new CardAdapter.CardPicture(path, b));
		item.eraseOldCard();
		CardAdapter.addCard(path, b);
		// Puts the adapter cursor past the cards now on screen; with 3 children, the next getCard
		// reads slot 4. A reused item leaves the cursor on the card it held.
		CardAdapter.reset(adapterIndex >= 0 ? adapterIndex : children.size() + 1);
		
		// The former top becomes the card below the new one, unless they are the same item.
		if(child != item)
			nextChild = child;
		else
			nextChild = null;
		child = item;
		childIndex = resetIndex;

	}

	public void reset() {
		
		int index = 0;
		for(int i = 0; i < children.size(); i++){
			
			BrowseItem c = children.elementAt(i);
			c.isAnimated = false;
			c.finished = false;
			index++;
		}
		
		// With fewer than four adapter paths the cursor moves past all children; otherwise it goes
		// back to slot 1.
		if(isLimited()){
			CardAdapter.reset(index);
		}else{
			CardAdapter.reset(1);
		}
	}

	public void restoreCards() {
		
		// Puts the top back where a finished fling or backToTop left it.
		childIndex = resetTopIndex;
		Log.v("INDEXCHILD", "=> " + childIndex); 
		child = children.elementAt(resetTopIndex);
		
		if(childIndex > 0)
			nextChild = children.elementAt(childIndex - 1);
		else
			nextChild = children.elementAt(children.size() - 1);
		
		if(children.size() == 1)
			nextChild = null;
		
		if(nextChild != null)
			nextChild.isAnimated = false;
		
		previous.clear();
		if(!CardAdapter.initMode){

			int c = childIndex;
			// Refills the other items downward from the top, wrapping, with successive adapter
			// cards. With three children and top index 1, items 0 then 2 are filled.
			for(int i = 1; i < children.size(); i++){
				c--;
				if(c < 0)
					c = children.size() - 1;
				Activity activity = (Activity)parent.getContext();
				children.elementAt(c).modifyBitmap(CardAdapter.getCard(activity));
			}
		}else{
			childIndex = children.size() - 1;
			child = children.elementAt(childIndex);
			
			if(childIndex > 0)
				nextChild = children.elementAt(0);
			else
				nextChild = null;
		}
		
		for(int i = 0; i < children.size(); i++){
			BrowseItem elem = children.elementAt(i);
			
			elem.setTranslationX(0);
			elem.setTranslationY(0);
			
			elem.setTag(i);
			
		}
	}

	public boolean isLimited() {
		
		return CardAdapter.getCount() < 4;
	}
	
	/**
	 * Advances the top like startFlingCurrent, but without a fling, without adding to previous and
	 * without saving resetTopIndex.
	 */
	public void selectNext() {
		
		childIndex--;
		if(children.size() == 1){
			child = null;
		}else if(childIndex >= 0){
			child = children.elementAt(childIndex);
		}else{
			childIndex = children.size() - 1;
			child = children.elementAt(childIndex);
		}

		
		int nextIndex = childIndex - 1;
		if(nextIndex < 0)
			nextIndex = children.size() - 1;
		
		if(children.size() == 1){
			nextChild = null;
		}else{
			nextChild = children.elementAt(nextIndex);
		}
		if(child != null && child.finished){
			child = null;
		}
	
	}

	public void instantBackToTop() {
		
		Activity activity = (Activity)parent.getContext();
		// With hidden items the cursor restarts at slot 0; otherwise it restarts at slot 1.
		if(unused.size() > 0)
			CardAdapter.reset(0);
		else
			CardAdapter.reset(1);
		
		if(!CardAdapter.initMode){
			Vector<BrowseItem> used = new Vector<BrowseItem>();
			// Walks the views from the top of the z-order down, giving each item the next adapter
			// card and clearing its offset, animation and flags.
			for(int i = parent.getChildCount() - 1; i >= 0; i--)
			{
			    View v = parent.getChildAt(i);
			    if(v.getClass().equals(BrowseItem.class))
			    {
			    	
					BrowseItem elem = (BrowseItem)v;
					elem.modifyBitmap(CardAdapter.getCard(activity));
					elem.clearAnimation();
					elem.setTranslationX(0);
					elem.setTranslationY(0);
					elem.isAnimated = false;
					elem.finished = false;
					used.addElement(elem);
					
				}
			}   
	
		}
	}
	
	public void addPrevious(BrowseItem child){
		
		// The new item goes in front and the oldest drops off, so the list length stays the same.
		previous .addFirst(child);
		if(previous.size() > 0)
			previous.removeLast();
	}
}
