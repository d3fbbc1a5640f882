/*
 * Wires up the edit screen: it finds its views, gives the cards a shared scale and offset, and
 * attaches listeners that call into SetBox, PaperStore, PaperStorage, OverlayManager and the
 * VerticalDragableSpace. Tapping edit_paper slides the vertical space up 125 dp to show the paper
 * picker, and editContent then gets editCancelPaper. That listener slides it back down, or, if the
 * selected set is used up, plays the stamp animation instead. Done consumes a paper and hands off
 * to the activity's browsing transition. changeCard fills the card either from an int tag or from
 * an image entry in the selected set's zip file.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EditManager {
	
	MainActivity activity;
	VerticalDragableSpace verticalSpace;
	RelativeLayout loadingCard;
	MultiplyView card;
	
	RelativeLayout editContent;
	RelativeLayout buttons;
	RelativeLayout scrollLayout;
	
	View cardsBackground;
	View shareButtons;
	
	View edit_paper;
	Button edit_back;
	View edit_done;
	TextView betaTextView;
	
	View selectPaperAnim;
	View doneAnim;
	Animation highlightAnim;
	
	View editOverlay;
	View stampOverlay;
	
	CustomScrollView scrollZone;
	
	View clickSpace;
	
	RelativeLayout mainLayout;
	
	boolean toggled=false;
	
	@SuppressLint("NewApi")
	public EditManager(final MainActivity activity){
		this.activity=activity;
		

		mainLayout = (RelativeLayout)activity.findViewById(R.id.edit_layout);
		card=(MultiplyView)activity.findViewById(R.id.edit_card);
		// Card, loadingCard and stampOverlay all get the same 0.94 scale and 50 px downward shift,
		// so they line up on top of each other.
		card.setScaleX(0.94f);
		card.setScaleY(0.94f);
		card.setTranslationY(50f);
		
		scrollLayout = (RelativeLayout)activity.findViewById(R.id.scrollLayout);
		 
		//Initialize Storage
		scrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				

			@Override
			public void onGlobalLayout() {
				// SetBox.init runs on the first global layout, when scrollLayout has real
				// dimensions. Removing the listener right after keeps it from running again.
				SetBox.init(activity,scrollLayout);
				
				scrollLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
			}
		});
		
		// The anonymous listeners read the verticalSpace field when they run, not when they are
		// created. Assigning it further down the constructor works as long as none of them fires
		// before the constructor returns.
		PaperStore.setPurchaseCallBack(new PaperStore.PurchaseCallBack(){

			@Override
			void purchaseConsumed(Object data){
				// The purchase data must be an Integer paper count.
				int number = (Integer)data;
				SetBox.addPapers(activity, number);
				verticalSpace.snapToScreen(0);
			}
			
		});
		PaperStore.getPrices(activity, activity.mService);
		PaperStore.checkPurchaseAvailable(activity, activity.mService);
		
		final OverlayManager.BuyListener buyListener = new OverlayManager.BuyListener(){
		
			@Override
			public void onBuy(int number, boolean isFake) {
				PaperStore.purchaseItem(activity, activity.mService, number, isFake);
			}
			
		};
		
		Button buy = (Button) activity.findViewById(R.id.buy);
		buy.setTypeface(MainActivity.bandaRegular);
		
		buy.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The vertical space goes back to screen 0 before the buy overlay opens.
				verticalSpace.snapToScreen(0);
				OverlayManager.init(activity,buyListener);
				OverlayManager.showOverlay();
			}
			
		});	
		
		verticalSpace=(VerticalDragableSpace)activity.findViewById(R.id.verticalDragableSpace);
		
		loadingCard = (RelativeLayout)activity.findViewById(R.id.loadingCard);
		loadingCard.setScaleX(0.94f);
		loadingCard.setScaleY(0.94f);
		loadingCard.setTranslationY(50f);
		
		stampOverlay=activity.findViewById(R.id.stamp_overlay);
		stampOverlay.setScaleX(0.94f);
		stampOverlay.setScaleY(0.94f);
		stampOverlay.setTranslationY(50f);
		
		View loading = loadingCard.findViewById(R.id.loading);
		Animation rotation=AnimationUtils.loadAnimation(activity,R.anim.rotate);
		// The loading spinner rotates without end.
		rotation.setRepeatCount(Animation.INFINITE);
		loading.startAnimation(rotation);
		
		buttons = (RelativeLayout) activity.findViewById(R.id. edit_buttons);
		editContent = (RelativeLayout) activity.findViewById(R.id.edit_content);
		cardsBackground=activity.findViewById(R.id.cards_bg);
		edit_paper=activity.findViewById(R.id.edit_paper);
		edit_back=(Button)activity.findViewById(R.id.edit_back);
		edit_done=activity.findViewById(R.id.edit_done);
		
		highlightAnim=AnimationUtils.loadAnimation(activity,R.anim.button_anim);
		selectPaperAnim=activity.findViewById(R.id.anim_choose_paper);
		doneAnim=activity.findViewById(R.id.anim_done);
		// Starting state: the choose-paper hint pulses and the done hint is still. editCancelPaper
		// swaps them, and resetAnims restores this state.
		selectPaperAnim.setAnimation(highlightAnim);
		doneAnim.setAnimation(null);
		doneAnim.clearAnimation();
		
		shareButtons = activity.findViewById(R.id.share_buttons);
		
		editOverlay=activity.findViewById(R.id.edit_overlay);
		TextView papersBubble = (TextView)editOverlay.findViewById(R.id.papers_bubble);
		papersBubble.setTypeface(MainActivity.bandaRegular);
		
		scrollZone=(CustomScrollView)activity.findViewById(R.id.scrollZone);
		
		clickSpace = activity.findViewById(R.id.click_space);
		
		editOverlay.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The overlay is set GONE only when the fade ends; hiding it here would cut the
				// fade off.
				Animation fadeOutAnimation=AnimationUtils.loadAnimation(activity, R.anim.fast_fade_out_anim);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						editOverlay.setVisibility(View.GONE);	
					}

					@Override
					public void onAnimationRepeat(Animation animation) {	}

					@Override
					public void onAnimationStart(Animation animation) {	}
					
				});
				editOverlay.startAnimation(fadeOutAnimation);
				
			}
			
		});
		
		edit_done.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				doneAnim.setVisibility(View.INVISIBLE);
				MixPanelHelper.registerEvent(activity,activity.mixpanel, MainActivity.pref,"NEW SKETCH",null);
				
				// usePaper returning false means the selected set has no paper left, so the
				// default set is selected instead.
				boolean paperStillAvailable=SetBox.usePaper(activity);
				if(!paperStillAvailable){
					SetBox.selectDefault(scrollZone);
				}
				
				activity.transitionToBrowsing();
				
			}
     
		});
		
		edit_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				activity.startCamera();
			}
			
		});
		
		edit_paper.setOnClickListener(new View.OnClickListener(){

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				scrollZone.setVisibility(View.VISIBLE);
				
				// Reads the last entry, so PaperStorage must hold at least one paper here.
				Paper lastPaper = PaperStorage.get(PaperStorage.getCount()-1);
				
				if(lastPaper.unlocked == false){
					// scrollLayout width minus scrollZone width is the largest horizontal offset,
					// so a locked last paper is scrolled fully into view and marked as current.
					scrollZone.scrollTo(scrollLayout.getWidth()-scrollZone.getWidth(),0);
					scrollZone.currentSelected=PaperStorage.getCount()-1;
				}
				
					// A hardware layer is used only while the slide runs and is removed in the end
					// handler.
					verticalSpace.setLayerType(View.LAYER_TYPE_HARDWARE, null);
							final int height= verticalSpace.getHeight();
								// Moves up by 125 dp in pixels; at density 2.0 that is 250 px.
								// fillAfter keeps the shift visible until the layout params take
								// over.
								final TranslateAnimation transAnimation = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,-125f*activity.density);
								transAnimation.setAnimationListener(new Animation.AnimationListener(){
				
									@Override
									public void onAnimationEnd(Animation animation) {
										// The layout change is posted, so it runs after the
										// animation callback returns.
										new Handler().post(new Runnable(){

											@Override
											public void run() {
												verticalSpace.setLayerType(View.LAYER_TYPE_NONE, null);
												// From now on, a tap on the content area closes the
												// picker.
												editContent.setOnClickListener(editCancelPaper);
					
												RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)verticalSpace.getLayoutParams();
												// The translation becomes a real top margin of the
												// same amount, and the height is pinned to its
												// pre-slide value so the view does not resize.
												// clearAnimation then removes the fillAfter shift,
												// which would otherwise move the view twice.
												params.topMargin=(int) (params.topMargin-125f*activity.density);
												params.height=height;
												verticalSpace.setLayoutParams(params);
												verticalSpace.clearAnimation();
												
											}});
									}
				
									@Override
									public void onAnimationRepeat(Animation animation) {	}
				
									@Override
									public void onAnimationStart(Animation animation) { 
										setButtonsEnabled(false);
									}
									
									
								});
								transAnimation.setDuration(350);
								transAnimation.setInterpolator(new DecelerateInterpolator());
								transAnimation.setFillAfter(true);
								verticalSpace.startAnimation(transAnimation);
			}
			
		});
	}
	
	View.OnClickListener editCancelPaper = new View.OnClickListener(){

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			doneAnim.setAnimation(highlightAnim);
			selectPaperAnim.setAnimation(null);
			selectPaperAnim.clearAnimation();
			
			// A limited set with nothing left may not be confirmed. The stamp plays, and if the
			// picker moved off the selected set it returns there and the vertical space snaps to
			// screen 1.
			if((SetBox.selectedSet.unlimited==false&&SetBox.selectedSet.nbLeft<=0)){
				
				Animation toastAnim=AnimationUtils.loadAnimation(activity, R.anim.toast_anim);
				stampOverlay.startAnimation(toastAnim);
				
				if(SetBox.selectedIndex!=scrollZone.currentSelected){
					scrollZone.moveToIndex(SetBox.selectedIndex);
					verticalSpace.snapToScreen(1);
				}
			}else{	
			
				
				final TranslateAnimation transAnimation = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,125f*activity.density);
				transAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						
						setButtonsEnabled(true);
						scrollZone.setVisibility(View.INVISIBLE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)verticalSpace.getLayoutParams();
						// The margin is set to 0 rather than raised by 125 dp, so the slide back
						// assumes the view started at margin 0.
						params.topMargin=0;
						verticalSpace.setLayoutParams(params);
						verticalSpace.clearAnimation();
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {	}

					@Override
					public void onAnimationStart(Animation animation) { 
						// The listener is cleared as the slide starts, so more taps cannot start
						// another one.
						editContent.setOnClickListener(null);
					}
					
					
				});
				transAnimation.setDuration(350);
				transAnimation.setInterpolator(new DecelerateInterpolator());
				transAnimation.setFillAfter(true);
				verticalSpace.startAnimation(transAnimation);
			}
			
		}
		
	};
	
	public void horizontalScroll(int childIndex){
		
		Paper paper = PaperStorage.get(childIndex);
		
		// Screen 1 is used only when the paper is limited, has nbLeft of 0 or less and is the
		// selected set. A limited paper with nbLeft 0 that is not selected goes to screen 0.
		if(paper.unlimited==false&&paper.nbLeft <= 0 && paper == SetBox.selectedSet){
			verticalSpace.snapToScreen(1);
		}else{
			verticalSpace.snapToScreen(0);
		}

	}
	
	void setButtonsEnabled(boolean state){
		// The buttons are set both clickable and enabled, so they stop taking taps and also show
		// as disabled.
		edit_paper.setClickable(state);
		edit_back.setClickable(state);
		edit_done.setClickable(state);
		edit_paper.setEnabled(state);
		edit_back.setEnabled(state);
		edit_done.setEnabled(state);
	}
	

	public void changeBitmap(Bitmap bitmap){
		card.setDrawing(bitmap);
	}

	public void changeCard(Object tag){
		
		// An Integer tag goes straight to card.setBitmap(int); any other tag must be a String
		// naming an entry in the selected set's zip.
		if(tag.getClass().equals(Integer.class)){
			card.setBitmap(((Integer)tag).intValue());
		}else{
			try {
				
				String zipFileName = String.format("/sdcard/SketchLens/.papers/%s.zip",SetBox.selectedSet.id);
				
				String path = (String)tag;
				
			    ZipFile file = new ZipFile(zipFileName);
			    ZipEntry entry = file.getEntry(path);

			    InputStream stream = file.getInputStream(entry);
			    

			    Bitmap bmp = BitmapFactory.decodeStream(stream);
			    // Closing the zip also closes its entry stream.
			    file.close();
			    
			    card.setBitmap(bmp);
			    
			} catch (IOException e) {
				// On an IOException the trace is printed and the card is left unchanged.
				e.printStackTrace();
			}
		} 
	}
	
	public void resetAnims(){
		doneAnim.setAnimation(null);
		doneAnim.clearAnimation();
		selectPaperAnim.setAnimation(highlightAnim);
	}

}
