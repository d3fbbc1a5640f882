/*
 * A serializable record for one paper set, saved to disk by PaperStorage as part of its list.
 * Built-in sets reference drawable resource ids through images and bigImages. Added sets instead
 * use the relative paths that setID builds from their id.
 */
package tormevan.android.sketchlens;

import java.io.Serializable;

public class Paper implements Serializable{
	
	String name;
	String id;
	
	int[] images;
	int[] bigImages;
	/**
	 * Five slots, matching the five paths that setID fills.
	 */
	String[] external_images=new String[5];
	String[] external_bigImages=new String[5];

	int tier=1;

	
	boolean unlocked;
	boolean within_app;
	
	boolean unlimited;

	/**
	 * Uses remaining. PaperStorage.use decrements it only when unlimited is false; the built-in
	 * unlimited set stores -1.
	 */
	int nbLeft;
	
	public Paper(String name, boolean unlocked, boolean unlimited, int nbLeft, boolean within_app){
		this.name=name;
		this.unlimited=unlimited;
		this.nbLeft=nbLeft;
		this.unlocked=unlocked;
		this.within_app=within_app;
	}

	public void setID(String id) {
		this.id=id;
		for(int i=0;i<5;i++){
			// Example: id "abc" yields "abc/0_thumb.png" and "abc/0.png", through to index 4.
			external_images[i]=String.format("%s/%d_thumb.png", id, i);
			external_bigImages[i]=String.format("%s/%d.png", id, i);
		}
	}
}
