/*
 * Builds the horizontal row of paper sets and handles picking a paper in them. init inflates one
 * SetBox for each stored set, and each box takes the next Globalindex as its index into
 * PaperStorage. Two one-shot layout listeners then fill each box. The first adds the gift overlay
 * for a locked set and writes its label and count. The second plays the unlock animation and loads
 * the thumbnails from resources or from a zip. Static fields hold the current selection (box,
 * Paper, count label, pressed card), and the tap handling, usePaper, selectDefault and addPapers
 * read and update it.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SetBox extends RelativeLayout {

	Vector<RotableImageView> papers = new Vector<RotableImageView>();
	/**
	 * Must be set by init before any SetBox is inflated, because the constructor passes it to
	 * loadPapers.
	 */
	static MainActivity activity;
	static Paper selectedSet;
	TextView numberView;
	static TextView selectedNumber; 	
	Paper paper;
	CustomScrollView parent;
	GestureDetector detector;
	int index;
	public static int Globalindex = 0;
	static int selectedIndex;
	LinearLayout giftLayout;
	
	static RotableImageView pressedView; 
	
	static SetBox defaultSet;

	static SetBox selectedSetBox;
	
	public SetBox(Context context, AttributeSet attrs) {
		super(context, attrs);		
		
		// The first box constructed becomes both the default and the initial selection.
		if(selectedSetBox == null) 
			selectedSetBox = this;
		if(defaultSet == null)
			defaultSet = this;
		
		// Boxes are numbered in the order they are built, so the n-th inflated box shows
		// PaperStorage entry n.
		index = Globalindex;
		Globalindex ++;
		if(!isInEditMode()) {
			// Registers its layout listener before the one below, which reads giftLayout that this
			// listener creates.
			loadPapers(activity);		
			detector = new GestureDetector(getContext(), new GestureListener());
		}
		
		final Handler h = new Handler();				
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override			
			public void onGlobalLayout() {
				// The box sits inside a RelativeLayout whose own parent must be a
				// CustomScrollView. That scroll view records which card is selected.
				parent = (CustomScrollView)SetBox.this.getParent().getParent();
				//first lock anim
				if(!paper.unlocked) {
					SetBox.this.setVisibility(View.INVISIBLE);
					giftLayout.setVisibility(View.VISIBLE);
					
					final ImageView gift = (ImageView)giftLayout.findViewById(R.id.gift_anim);					
					// Marks the set unlocked and persists it only once the burst animation
					// finishes, not when the gift is tapped.
					final CustomAnimationDrawable cad = new CustomAnimationDrawable((AnimationDrawable)getResources().getDrawable(R.drawable.burst_anim)) {
					        void onAnimationFinish() {
					        	paper.unlocked = true;
					        	PaperStorage.writeSharingList(activity);
					        	gift.setVisibility(View.INVISIBLE);
					            	
					        };
					    };	
					    
					    AnimationDrawable frameAnimation
				        = (AnimationDrawable) gift.getDrawable();
					    frameAnimation.setCallback(gift);				    
					    frameAnimation.setVisible(true, true);
					    frameAnimation.start();
					gift.setOnClickListener(new OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(View v) {
							MixPanelHelper.registerEvent(activity, activity.mixpanel, MainActivity.pref, "GIFT", null);														
							gift.setImageDrawable(cad);
						    cad.start();    
						    // 900 ms after the tap the set reappears, growing from 40% to full
						    // size around its bottom centre with an overshoot.
						    h.postDelayed(new Runnable() {
								@Override
								public void run() {
						        	SetBox.this.setVisibility(VISIBLE);
						        	ScaleAnimation scale = new ScaleAnimation(.4f, 1, .4f, 1, SetBox.this.getWidth()/2, SetBox.this.getHeight());
						    		scale.setDuration(600);
						    		scale.setInterpolator(new OvershootInterpolator());
						    		SetBox.this.setAnimation(scale);
								}
							}, 900);
					    
						}
					});					
				}

				ZipFile file = null;								 

				// Sets not bundled in the app read their thumbnails from a zip named after the
				// paper id.
				if(!paper.within_app) {					
					
					String zipPath = "/sdcard/SketchLens/.papers/%s.zip";
					String zipFileName = String.format(zipPath, paper.id);
					
					try {
						file = new ZipFile(zipFileName);
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
				
				int resIndex = 0;
				
				// Child order fixes resIndex. The k-th RotableImageView gets image k and goes into
				// papers at position k, which is the order the tap zones use.
				for(int i = 0; i < getChildCount(); i++) {
					View v = getChildAt(i);
					if(v.getClass().equals(RotableImageView.class)) {
						RotableImageView paperImg = (RotableImageView)v;
						
						if(paper.within_app) {
							paperImg.setImageResource(paper.images[resIndex]);
							// The tag becomes the big-image reference that select later hands to
							// the edit manager.
							paperImg.setTag(paper.bigImages[resIndex]);		
						
						} else {							
							String path = paper.external_images[resIndex];
							
				            Log.v("loadImage", path);
							// A zip that could not be opened leaves the thumbnail empty.
							if(file != null) {
								ZipEntry entry = file.getEntry(path);
								try {
									InputStream input = file.getInputStream(entry);
									Bitmap bmp = BitmapFactory.decodeStream(input);
									paperImg.setImageBitmap(bmp);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
				            
							paperImg.setTag(paper.external_bigImages[resIndex]);								
						}
						
						papers.addElement(paperImg);
						Log.v("Paper", "=>" + paperImg.angle);												
						resIndex ++;
				   }
					
				}
				// Closing the zip also closes the entry streams read from it.
				if(file != null) {
					try {
						file.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				//Remove listener so this runs only once
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
		
	
	/**
	 * Lays out nbSets boxes in a chain. R.id.first is pinned to the left, each box is placed to
	 * the right of the previous id, and R.id.last follows the final box. With no sets, last sits
	 * right of first.
	 */
	public static void init(MainActivity context, RelativeLayout layout) {
		activity = context;
		
		PaperStorage.init(context);
		selectedIndex = 0;
		selectedSet = PaperStorage.get(0);	
		int nbSets = PaperStorage.getCount();
		
        LayoutInflater vi =
                (LayoutInflater)context.getApplicationContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
		int previousID = R.id.first;
		
		View firstView = context.findViewById(R.id.first);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)firstView.getLayoutParams();			
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		firstView.setLayoutParams(params);
		
		for(int i = 0; i < nbSets; i++) {
			SetBox set = (SetBox)vi.inflate(R.layout.paper_set_elem, null);
			set.setId(785698 + i);			
			// Each box is 270 × 125 dp. At density 2 that is 540 × 250 px.
			params= new RelativeLayout.LayoutParams( (int)(context.density * 270f), (int)(context.density * 125f));		
			params.addRule(RelativeLayout.RIGHT_OF, previousID);
			layout.addView(set, params);
			previousID = set.getId();
		}
		
		View lastView = context.findViewById(R.id.last);
		params = (RelativeLayout.LayoutParams)lastView.getLayoutParams();			
		params.addRule(RelativeLayout.RIGHT_OF, previousID);
		lastView.setLayoutParams(params);
	}

	public static void addPapers(int number) {		
		selectedSetBox.animNumber(number);
	}
	
	/**
	 * Flashes a badge over the selected box showing how many papers were added, and removes it
	 * when the scale animation ends.
	 */
	public void animNumber(int number) {
		final View numberView = new View(activity);
		
		// Only 7, 31 and 365 have artwork. Any other number gives a badge with no background.
		if(number == 7) 
			numberView.setBackgroundResource(R.drawable.number7);
		else if(number == 31)
			numberView.setBackgroundResource(R.drawable.number31);
		else if(number == 365)
			numberView.setBackgroundResource(R.drawable.number365);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(activity.density * 85f), (int)(activity.density * 35f));
		params.addRule(ALIGN_LEFT, this.getId());
		params.addRule(ALIGN_BOTTOM, this.getId());
		
		params.leftMargin = (int)(88 * activity.density); 
		params.bottomMargin = (int)(8 * activity.density); 
		final RelativeLayout parent = (RelativeLayout)getParent();

		parent.addView(numberView, params);
		
		Animation a = AnimationUtils.loadAnimation(activity, R.anim.scale_number); 
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				numberView.setVisibility(View.VISIBLE);				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
								
				parent.removeView(numberView);
				
			}
		});
		
		numberView.startAnimation(a);
	}
	
	@SuppressLint("NewApi")
	public void loadPapers(final MainActivity context) {
		// Binds this box to its stored set by index.
		paper = PaperStorage.get(index);
		
		 getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// A locked set gets a gift overlay of the same 270 × 125 dp size, aligned to
					// the box's left edge in the parent.
					if(!paper.unlocked) {
						LayoutInflater vi =  (LayoutInflater)context.getApplicationContext().
			                               getSystemService(Context.LAYOUT_INFLATER_SERVICE);     
							giftLayout = (LinearLayout) vi.inflate(R.layout.gift, null);
							
							
							RelativeLayout parent = (RelativeLayout)getParent();
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)(context.density * 270f), (int)(context.density * 125f));					
							params.addRule(ALIGN_LEFT, getId());
							parent.addView(giftLayout, params);
					}
					TextView label = (TextView) findViewById(R.id.label);
					label.setText(paper.name);
					label.setTypeface(MainActivity.bandaRegular);
									
					numberView = (TextView) findViewById(R.id.number);				
					// Unlimited sets show "+"; others show how many papers are left.
					if(paper.unlimited) {
						numberView.setText("+");				
					} else {
						numberView.setText(""+paper.nbLeft);
					}
					
					//Remove listener so this runs only once
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			 });
	}
	
	 class GestureListener extends GestureDetector.SimpleOnGestureListener {

		    @Override
		    public boolean onDown(MotionEvent e) {    	    	
		    	// The box width is split into five equal zones, one per card. For example, a width
		    	// of 500 gives zones of 100 px, so a press at x = 230 maps to card 2.
		    	int realZone = (getWidth() / 5) ;
		    	int indexTapped = (int)e.getX() / realZone;		    	
		       		    	
		    	if(indexTapped >= 0 && indexTapped < 5) {
		    		pressedView = papers.elementAt(indexTapped);
		    		pressedView.setPressed(true);
		    	}

		        return true;
		    }
		    
		    @Override
		    public boolean onSingleTapUp(MotionEvent e) {
		    	
		    	if(pressedView != null) {
			    	pressedView.setPressed(false);
			    	pressedView = null;
		    	}
		    	
		    	Log.v("TAP", "TAP");
		    	//when tap, select the current set
		    	int realZone = (getWidth() / 5) ;
		    	int indexTapped = (int)e.getX() / realZone;		    	
		    	
		    	if(indexTapped >= 0 && indexTapped < 5) {
		    		
		    		RotableImageView chosen = papers.elementAt(indexTapped);		    			
					selectedSetBox = SetBox.this;
					selectedIndex = index;	
					selectedSet = paper;	
					selectedNumber = numberView;
					// The edit area is moved to screen 1 when it is on screen 0 and the set is
					// limited with none left. It is moved to screen 0 whenever papers remain.
					// Otherwise it stays where it is.
					if(activity.editManager.verticalSpace.mCurrentScreen == 0 && (!paper.unlimited && paper.nbLeft == 0))
						activity.editManager.verticalSpace.snapToScreen(1);
					else if(paper.unlimited || paper.nbLeft != 0)
						activity.editManager.verticalSpace.snapToScreen(0);
						
		    		// Tapping the card that is already selected changes nothing; otherwise the
		    		// previous card drops back and the new one rises.
		    		if(chosen != parent.selectedPaper) {
		    			if(parent.selectedPaper != null)
		    				parent.selectedPaper.unselect();
				    	
						parent.selectedPaper = chosen;
						if(parent.selectedPaper.isSelected) {
							parent.selectedPaper.unselect();
						}
						else {
							Object resID = parent.selectedPaper.getTag();
							parent.selectedPaper.select(resID);
						}
		    		}
		    	}		    	
		        return true;
		    }
	 }

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// A drag or long press never reaches onSingleTapUp, so the press state is also cleared
		// here on any finger lift.
		if(e.getAction() == MotionEvent.ACTION_UP)
			unpress();
		detector.onTouchEvent(e);
		 // Returning true keeps this view receiving the rest of the gesture.
		 return true ; 
	}

	public static void unpress() {
		if(pressedView != null) {
	    	pressedView.setPressed(false);
	    	pressedView = null;
		}		
	}

	/**
	 * For a limited set, PaperStorage.use decides whether a paper could be used, and the count
	 * label is refreshed. Unlimited sets always return true.
	 */
	public static boolean usePaper(Context context) {
		boolean use = false;
		if(!selectedSet.unlimited) {
			use = PaperStorage.use(context, selectedSet);
			selectedNumber.setText(""+selectedSet.nbLeft);
			
		} else {
			use = true;
		}
		return use;
	}

	public static void selectDefault(CustomScrollView scrollView) {		
		if(scrollView.selectedPaper != null)
			scrollView.selectedPaper.unselect();
		
		if(defaultSet == null) Log.v("ERROR", "defaultSet null");
		if(defaultSet.papers == null) Log.v("ERROR", "defaultSet.papers null");
		// Selects the first card of the default box and makes stored set 0 the current selection.
		RotableImageView paper = defaultSet.papers.firstElement();
		Object resID = paper.getTag();
		paper.select(resID);
		scrollView.selectedPaper = paper;
		
		selectedSetBox = defaultSet;
		selectedSet = PaperStorage.get(0);		
		selectedNumber = defaultSet.numberView;
	}
	
	/**
	 * Stores the added papers, then updates the count label and plays the badge. The one-argument
	 * overload only plays the badge.
	 */
	public static void addPapers(Activity context, int number) {
		PaperStorage.add(context, selectedSet, number);		
		selectedNumber.setText(""+selectedSet.nbLeft);
		selectedSetBox.animNumber(number);
	}

}
