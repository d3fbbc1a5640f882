/*
 * Keeps a static, shared list of card image paths read from a "SketchLens" folder on external
 * storage, with slot 0 reserved for a "***" placeholder whose image comes from a resource. Bitmaps
 * are decoded on demand and held in a soft-reference cache keyed by path, so they are decoded
 * again once the collector clears them. getCard walks the list with the shared index cursor, while
 * getCardAt reads any slot without moving it. While initMode is set, both return fixed intro
 * drawables instead of files; init or addCard leaves that mode.
 */
package tormevan.android.sketchlens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Vector;

public class CardAdapter {

	/**
	 * Soft references let the collector reclaim bitmaps under memory pressure; a cleared entry
	 * sends getCardAt and getCard back to decoding.
	 */
	static HashMap<String, SoftReference<Bitmap>> myCache = new HashMap<String, SoftReference<Bitmap>>();
	public static int index = 0;
	static Vector<String> cardPaths;
	static CardPicture zeroCard = null;
	static Context context = null;
	static boolean avoidIntro = false;
	public static boolean initMode = false;
     
	
	public static void init(Context context){
		
		CardAdapter.context = context;
		cardPaths = new Vector<String>();
		index = 0;
		// Create a File instance
	    File appDir = new File(Environment.getExternalStorageDirectory(), "SketchLens");
	    if (!appDir.exists()) {
	        appDir.mkdirs();
	    }
	    File[] files = appDir.listFiles();
	    // Slot 0 is the placeholder, so file paths start at slot 1.
	    cardPaths.addElement("***");
	    if(!initMode && files != null){
		    // Walks the listing from last to first, skipping directories.
		    for(int i = files.length - 1; i >= 0 ; i--){
		    	File f = files[i];
		    	if(!f.isDirectory()){
		    		Log.v("NEW PICTURE", "=> " + f.getAbsolutePath()); 
		    		cardPaths.addElement(f.getAbsolutePath());
		    	}
		    }
	    }
	    if(cardPaths.size() > 0){
	    	Log.v("ZEROCARD", "reset");
	    	// zeroCard is nulled and initMode cleared before getCardAt, so the call decodes slot 0
	    	// instead of returning the old card or an intro image.
	    	zeroCard = null;
	    	initMode = false;
	    	zeroCard = getCardAt(context, 0);
	    	avoidIntro = false;
	    }
	    else{
	    	avoidIntro = true;
	    	initMode = true;
	      	cardPaths = new Vector<String>(1);
	    }
	}
	
	public static void initFirst(MainActivity context){
		avoidIntro = false;
		CardAdapter.context = context;
		CardAdapter.index = 0;
		initMode = true;
		cardPaths = new Vector<String>(4);
	}
	
	public static synchronized void deleteCard(String path){
		
		cardPaths.remove(path);
		myCache.remove(path);
		// The cursor moves back one to match the shorter list.
		index--;
	}
	
	public static synchronized void addCard(String path, Bitmap bitmap){
		if(initMode){
			
			// Reloads the folder first, so the new path is inserted into the list read from disk.
			init(context);
			initMode = false;
			cardPaths.add(1, path); 
		}else{
		
			cardPaths.add(1, path);
		}
		Log.v("ADD", "PATH : " + path); 
		myCache.put(path, new SoftReference<Bitmap>(bitmap));
	}
	
	
	public static int getCount(){
		return cardPaths == null ? 0 : cardPaths.size();
	}
	
	public static synchronized void reset(int pos){

		Log.v("RESET", "=>" + pos);
		index = pos;
    }
	
	
	public static synchronized CardPicture getCardAt(Context context, int position){
		
		// Checks run in order: intro mode, cached slot 0, out of range (null), then cache lookup
		// and decode.
		if(initMode){
			return getCardInit(context, position);
		}else if(position == 0 && zeroCard != null){
			Log.v("GET", "ZEROCARD"); 
			return zeroCard;
		}else if(position >= getCount()){
			return null;
		}else{
			String path = cardPaths.elementAt(position);
			
			SoftReference<Bitmap> ref = myCache.get(path);
			if(ref != null){
				Bitmap b = ref.get();
				if(b != null){
					Log.v("ADAPTER", "REUSE"); 
					return new CardPicture(path, b);
				}
			}
			
			Log.v("ADAPTER", "CREATE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"); 
			Bitmap b;
			// The placeholder has no file, so its image comes from a resource.
			if(path.equalsIgnoreCase("***")){
				b = BitmapFactory.decodeResource(context.getResources(), R.drawable.paper_recycle2);
			}
			else
				b = BitmapFactory.decodeFile(path);
			
			myCache.put(cardPaths.elementAt(position), new SoftReference<Bitmap>(b));
			return new CardPicture(path, b);
		}
	}
	
	
	public static synchronized CardPicture getCard(Context context){
		Log.v("GETCARD", "=>" + index); 
		if(initMode){
			return getCardInit(context);
		
		}else if(index == 0 && zeroCard != null){
			// Slot 0 is served from zeroCard, and the cursor still advances past it.
			index++;
			return zeroCard;
		}else if(index >= getCount()){
			return null;
		}else{
			Log.v("GETCARD", "NOT NULL"); 
			String path = cardPaths.elementAt(index);
			SoftReference<Bitmap> ref = myCache.get(path);
			if(ref != null){
				Bitmap b = ref.get();
				if(b != null){
					Log.v("GETCARD", "REUSE " + path); 
					index++;
					return new CardPicture(path, b);
				}
			}
			
			Log.v("GETCARD", "CREATE ! " + cardPaths.elementAt(index)); 
			Bitmap b = BitmapFactory.decodeFile(cardPaths.elementAt(index));
			myCache.put(cardPaths.elementAt(index), new SoftReference<Bitmap>(b));
			index++;
			return new CardPicture(path, b);
		}
	}
	
	
	
	private static CardPicture getCardInit(Context context){
		// Post-increment: the card for the current cursor is returned and the cursor moves on.
		return getCardInit(context, index++);
	}
	
	
	private static CardPicture getCardInit(Context context, int position) {
		Log.v("GETINIT", "=> " + position); 
		Bitmap bmp = null;
		// With avoidIntro every position shows the same image; without it, positions 0 to 3 map to
		// four images and any other position gives a null bitmap.
		if(avoidIntro)
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.fue4);
		else if(position ==0)
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.fue1);
		else if(position ==1)
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.fue2);
		else if(position ==2)
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.fue3);
		else if(position ==3)
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.fue4);
			
		return new CardPicture(null, bmp);
	}


	/**
	 * Pairs a path with its bitmap; intro cards carry a null path.
	 */
	static class CardPicture{
		String path;
		Bitmap bitmap;
		
		public CardPicture(String p, Bitmap b){
			path = p;
			bitmap = b;
		}
	}
	
	public static String getPathAt(int i){
		return cardPaths.elementAt(i);
	}
	
	
	public static void remove(String path) {
		
		// When slot 0 is removed, the card at slot 1 becomes zeroCard before the list shifts, so
		// slot 0 and its card stay in step.
		if(cardPaths.indexOf(path) == 0){
			zeroCard = getCardAt(context, 1);
		}
		cardPaths.remove(path);
	}

}
